/*
 * A checked exception the service declares for content whose references cannot be resolved.
 */
package org.welmevex.dosgi.repository.descriptor;

public class UnresolvedReferencesException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnresolvedReferencesException(String message) {
		super(message);
	}

}
