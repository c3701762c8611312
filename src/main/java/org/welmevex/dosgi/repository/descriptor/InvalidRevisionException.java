/*
 * Checked exception with a message only, declared by getRoot, getDirEntries and getInfo.
 */
package org.welmevex.dosgi.repository.descriptor;

public class InvalidRevisionException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidRevisionException(String message) {
		super(message);
	}

}
