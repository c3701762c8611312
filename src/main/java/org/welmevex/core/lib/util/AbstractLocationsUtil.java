package org.welmevex.core.lib.util;

import org.welmevex.core.lib.configuration.WelmeVexConfiguration;
import org.welmevex.core.lib.configuration.WelmeVexException;

/**
 * Tells where the WelmeVex services and the configuration are. The extension point
 * org.welmevex.core.lib.locations may contribute one; DefaultLocationsUtil serves otherwise.
 */
public abstract class AbstractLocationsUtil {

	public abstract String getNotificationLocation();

	public abstract String getSecureRepositoryLocation();

	public abstract String getWelmeVexConfigModelFolderLocation() throws WelmeVexException;

	public abstract String getWelmeVexConfigModelLocation() throws WelmeVexException;

	protected abstract boolean isSSLConnectionForced();

	protected abstract boolean enableTryToUseSSL();

	/**
	 * The secure repository location when SSL is forced, or when trying SSL is enabled and a
	 * secure location is set; else the configured repository location, null when that can't be
	 * read.
	 */
	public String getRepositoryLocation() {
		if (isSSLConnectionForced()) {
			return getSecureRepositoryLocation();
		}
		if (enableTryToUseSSL()) {
			String secureLocation = getSecureRepositoryLocation();
			if (secureLocation != null) {
				return secureLocation;
			}
		}
		try {
			return WelmeVexConfiguration.getLocation("repositoryLocation");
		} catch (WelmeVexException ex) {
			return null;
		}
	}

}
