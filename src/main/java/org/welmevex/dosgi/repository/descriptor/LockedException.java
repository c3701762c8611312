/*
 * Checked exception with a message only, declared by check-in, delete, lock, unlock and commit
 * calls.
 */
package org.welmevex.dosgi.repository.descriptor;

public class LockedException extends Exception {

	private static final long serialVersionUID = 1L;

	public LockedException(String message) {
		super(message);
	}

}
