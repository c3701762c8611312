/*
 * One option as a name and a value, bound to XML through the fields. The value is typed Object, so
 * it has no fixed type, and OptionsMap holds a list of these.
 */
package org.welmevex.dosgi.repository.descriptor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class OptionMapEntry {

	protected String optionName;

	protected Object optionValue;

	public String getOptionName() {
		return optionName;
	}

	public void setOptionName(String value) {
		this.optionName = value;
	}

	public Object getOptionValue() {
		return optionValue;
	}

	public void setOptionValue(Object value) {
		this.optionValue = value;
	}

}
