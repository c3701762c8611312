package org.welmevex.core.lib;

import org.welmevex.dosgi.repository.descriptor.Session;

/**
 * Supplies the session that repository calls are made with.
 */
public interface ISessionProvider {

	/**
	 * @return the session, or null when none can be made
	 */
	Session getSession();

}
