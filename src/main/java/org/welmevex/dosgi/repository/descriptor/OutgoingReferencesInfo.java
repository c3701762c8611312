/*
 * One outgoing reference, given only as the URL of the referenced model: a plain string bound to
 * XML through its field.
 */
package org.welmevex.dosgi.repository.descriptor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class OutgoingReferencesInfo {

	protected String modelUrl;

	public String getModelUrl() {
		return modelUrl;
	}

	public void setModelUrl(String value) {
		this.modelUrl = value;
	}

}
