/*
 * Checked exception of the configuration code, built from a message or from a wrapped cause.
 */
package org.welmevex.core.lib.configuration;

public class WelmeVexException extends Exception {

	private static final long serialVersionUID = 1L;

	public WelmeVexException(String message) {
		super(message);
	}

	public WelmeVexException(Throwable cause) {
		super(cause);
	}

}
