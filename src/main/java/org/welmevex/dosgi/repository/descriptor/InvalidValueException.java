/*
 * Checked exception with a message only, declared by check-in, lock and commit calls.
 */
package org.welmevex.dosgi.repository.descriptor;

public class InvalidValueException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidValueException(String message) {
		super(message);
	}

}
