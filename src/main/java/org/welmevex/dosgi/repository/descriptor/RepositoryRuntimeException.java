/*
 * A checked exception carrying a message, declared by several repository service operations.
 */
package org.welmevex.dosgi.repository.descriptor;

public class RepositoryRuntimeException extends Exception {

	private static final long serialVersionUID = 1L;

	public RepositoryRuntimeException(String message) {
		super(message);
	}

}
