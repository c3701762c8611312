/*
 * Passes status requests straight to the service port that AbstractWelmeVexHelper keeps, rebuilt
 * when the location changes.
 */
package org.welmevex.core.lib.dosgi;

import org.welmevex.core.lib.types.Status;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.Session;

/**
 * Asks the repository service about itself.
 */
public class ServicesHelper extends AbstractWelmeVexHelper {

	public Status getStatus(Session session, boolean extended)
			throws RepositoryAuthentificationException {
		// extended is passed through unchanged; a failure to create the port surfaces as a
		// RuntimeException from getService.
		return getService().getStatus(session, extended);
	}

}
