package org.welmevex.core.lib.util;

import java.io.File;

import org.welmevex.core.lib.WelmeVexCoreLib;
import org.welmevex.core.lib.configuration.WelmeVexConfiguration;
import org.welmevex.core.lib.configuration.WelmeVexException;

public class DefaultLocationsUtil extends AbstractLocationsUtil {

	@Override
	public String getNotificationLocation() {
		String notificationLocation = null;
		// The configuration model is tried first. Only an exception falls back to
		// WELMEVEX_NOTIFICATION_LOCATION, and an unset or empty variable then fails with a
		// RuntimeException. A null returned without an exception is passed on as is.
		try {
			notificationLocation = WelmeVexConfiguration.getLocation("notificationLocation");
		} catch (Exception ex) {
			System.out.println("WelmeVex configuration model could not be loaded to obtain value for notification location. " +
							   "Relying on environment variable WELMEVEX_NOTIFICATION_LOCATION.");
			notificationLocation = System.getenv("WELMEVEX_NOTIFICATION_LOCATION");
			if (notificationLocation == null || "".equals(notificationLocation)) {
				System.out.println("Environment variable WELMEVEX_NOTIFICATION_LOCATION is not set.");
				throw new RuntimeException("No WelmeVex notification location set.");
			}
		}
		return notificationLocation;
	}

	@Override
	public String getSecureRepositoryLocation() {
		String secureRepoLocation = null;
		// Any failure reading this setting yields null, which means no secure repository is
		// configured.
		try {
			secureRepoLocation = WelmeVexConfiguration.getLocation("secureRepositoryLocation");
		} catch (Exception ex) {
			// then we have no secure repo set
		}
		return secureRepoLocation;
	}

	@Override
	public String getWelmeVexConfigModelFolderLocation() throws WelmeVexException {
        // Example on Unix: a root of "/opt/mb" gives "/opt/mb/serverConfiguration".
        return WelmeVexConfiguration.getWelmeVexRootLocation() + File.separator + "serverConfiguration";
	}

	@Override
	public String getWelmeVexConfigModelLocation() throws WelmeVexException {
        return this.getWelmeVexConfigModelFolderLocation() + File.separator + "welmevex.config";
	}

	@Override
	protected boolean isSSLConnectionForced() {
		return WelmeVexCoreLib.getRepositoryHelper().forcesSecureConnection();
	}

	@Override
	protected boolean enableTryToUseSSL() {
		// SSL is always attempted by this default.
		return true;
	}
	
}
