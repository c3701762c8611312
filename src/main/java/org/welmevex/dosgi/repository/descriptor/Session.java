/*
 * Identifies a caller to the repository service. It holds an id, which the helper test sets from
 * authenticate, and a list of key and value properties; JAXB fills both through field access.
 */
package org.welmevex.dosgi.repository.descriptor;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Session {

	protected String id;

	protected List<Property> properties;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	/**
	 * Creates the list lazily and returns it live, so properties are added and changed through
	 * this getter.
	 */
	public List<Property> getProperties() {
		if (properties == null) {
			properties = new ArrayList<Property>();
		}
		return properties;
	}

}
