/*
 * Checked exception with a message only; most IRepositoryHelper calls declare it, exists among
 * them.
 */
package org.welmevex.dosgi.repository.descriptor;

public class NonExistingResourceException extends Exception {

	private static final long serialVersionUID = 1L;

	public NonExistingResourceException(String message) {
		super(message);
	}

}
