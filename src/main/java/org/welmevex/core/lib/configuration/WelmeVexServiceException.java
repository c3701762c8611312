package org.welmevex.core.lib.configuration;

/**
 * The repository service could not be reached or did not answer.
 */
public class WelmeVexServiceException extends WelmeVexException {

	private static final long serialVersionUID = 1L;

	public WelmeVexServiceException(String message) {
		super(message);
	}

	public WelmeVexServiceException(Throwable cause) {
		super(cause);
	}

}
