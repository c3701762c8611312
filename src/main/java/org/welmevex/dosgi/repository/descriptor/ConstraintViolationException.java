/*
 * Checked exception with a message only, declared by the check-in calls of IRepositoryHelper and
 * by getExtendedLogEntry.
 */
package org.welmevex.dosgi.repository.descriptor;

public class ConstraintViolationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConstraintViolationException(String message) {
		super(message);
	}

}
