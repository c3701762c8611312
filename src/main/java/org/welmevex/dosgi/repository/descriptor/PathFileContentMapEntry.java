/*
 * Pairs a repository path with its content as a DataHandler; commit takes lists of these for the
 * files it creates and the files it checks in.
 */
package org.welmevex.dosgi.repository.descriptor;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class PathFileContentMapEntry {

	protected String path;

	protected DataHandler content;

	public String getPath() {
		return path;
	}

	public void setPath(String value) {
		this.path = value;
	}

	public DataHandler getContent() {
		return content;
	}

	public void setContent(DataHandler value) {
		this.content = value;
	}

}
