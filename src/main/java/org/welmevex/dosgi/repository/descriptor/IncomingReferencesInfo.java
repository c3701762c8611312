/*
 * One incoming reference: the URI of the referencing object and an object type URI, both strings,
 * bound to XML through the fields.
 */
package org.welmevex.dosgi.repository.descriptor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class IncomingReferencesInfo {

	protected String referencingObjectUri;

	protected String objectTypeUri;

	public String getReferencingObjectUri() {
		return referencingObjectUri;
	}

	public void setReferencingObjectUri(String value) {
		this.referencingObjectUri = value;
	}

	public String getObjectTypeUri() {
		return objectTypeUri;
	}

	public void setObjectTypeUri(String value) {
		this.objectTypeUri = value;
	}

}
