/*
 * Holder for the service's startup date, bound to XML through its field; getStatus returns it.
 */
package org.welmevex.core.lib.types;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The state of the repository service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Status {

	protected Date startupDate;

	public Date getStartupDate() {
		return startupDate;
	}

	public void setStartupDate(Date value) {
		this.startupDate = value;
	}

}
