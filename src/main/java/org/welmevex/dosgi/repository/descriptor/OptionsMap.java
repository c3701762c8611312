/*
 * A list of OptionMapEntry name-value pairs bound to XML; nothing stops two entries from having
 * the same name.
 */
package org.welmevex.dosgi.repository.descriptor;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class OptionsMap {

	protected List<OptionMapEntry> mapEntry;

	public List<OptionMapEntry> getMapEntry() {
		// The list is created empty on the first call, so the getter never returns null and
		// callers add entries to it directly.
		if (mapEntry == null) {
			mapEntry = new ArrayList<OptionMapEntry>();
		}
		return mapEntry;
	}

}
