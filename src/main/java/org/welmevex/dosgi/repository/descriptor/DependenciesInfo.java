/*
 * Holds the incoming and outgoing references that getDependencies returns, bound to XML through
 * its fields.
 */
package org.welmevex.dosgi.repository.descriptor;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class DependenciesInfo {

	protected List<IncomingReferencesInfo> incomingReferencesInfos;

	protected List<OutgoingReferencesInfo> outgoingReferencesInfos;

	public List<IncomingReferencesInfo> getIncomingReferencesInfos() {
		// Both getters create an empty list when the field is null, so they never return null, and
		// callers add to the returned list itself.
		if (incomingReferencesInfos == null) {
			incomingReferencesInfos = new ArrayList<IncomingReferencesInfo>();
		}
		return incomingReferencesInfos;
	}

	public List<OutgoingReferencesInfo> getOutgoingReferencesInfos() {
		if (outgoingReferencesInfos == null) {
			outgoingReferencesInfos = new ArrayList<OutgoingReferencesInfo>();
		}
		return outgoingReferencesInfos;
	}

}
