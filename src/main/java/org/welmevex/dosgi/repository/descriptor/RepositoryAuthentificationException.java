/*
 * A checked exception that the repository service declares when a session fails authentication.
 */
package org.welmevex.dosgi.repository.descriptor;

public class RepositoryAuthentificationException extends Exception {

	private static final long serialVersionUID = 1L;

	public RepositoryAuthentificationException(String message) {
		super(message);
	}

}
