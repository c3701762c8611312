/*
 * One entry of a repository listing: its name, its full URI and whether it is a file or a
 * directory. The helper test expects the name to be the last path segment and the URI to be
 * complete.
 */
package org.welmevex.dosgi.repository.descriptor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class RepositoryDirEntry {

	protected String name;

	protected String uri;

	protected RepositoryNodeKind kind;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String value) {
		this.uri = value;
	}

	public RepositoryNodeKind getKind() {
		return kind;
	}

	public void setKind(RepositoryNodeKind value) {
		this.kind = value;
	}

}
