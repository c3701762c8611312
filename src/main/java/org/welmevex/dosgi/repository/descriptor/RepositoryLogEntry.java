/*
 * A JAXB-bound history record of one repository revision: its number, author, date, message and
 * changed paths. The helper tests read the changed paths without a scheme, such as log/h.txt.
 */
package org.welmevex.dosgi.repository.descriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class RepositoryLogEntry {

	protected long revision;

	protected String author;

	protected Date date;

	protected String message;

	protected List<String> changedPaths;

	public long getRevision() {
		return revision;
	}

	public void setRevision(long value) {
		this.revision = value;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String value) {
		this.author = value;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date value) {
		this.date = value;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		this.message = value;
	}

	/**
	 * Creates the list on the first call and returns the live list, so entries are added to what
	 * this returns; there is no setter.
	 */
	public List<String> getChangedPaths() {
		if (changedPaths == null) {
			changedPaths = new ArrayList<String>();
		}
		return changedPaths;
	}

}
