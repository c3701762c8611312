package org.welmevex.core.lib;

import org.welmevex.core.lib.dosgi.RepositoryHelper;
import org.welmevex.core.lib.dosgi.ServicesHelper;

/**
 * Hands out the library's helpers, each made on first use and shared from then on.
 */
public class WelmeVexCoreLib {

	private static IRepositoryHelper repositoryHelper;

	private static ServicesHelper servicesHelper;

	public static synchronized IRepositoryHelper getRepositoryHelper() {
		if (repositoryHelper == null) {
			repositoryHelper = new RepositoryHelper();
		}
		return repositoryHelper;
	}

	public static synchronized ServicesHelper getServicesHelper() {
		if (servicesHelper == null) {
			servicesHelper = new ServicesHelper();
		}
		return servicesHelper;
	}

}
