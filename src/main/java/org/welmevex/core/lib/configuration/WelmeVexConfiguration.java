package org.welmevex.core.lib.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.welmevex.core.lib.util.LocationsUtilFactory;

/**
 * Reads the WelmeVex configuration: the root folder from the environment variable WELMEVEX_ROOT,
 * and locations from the configuration model file below it, a properties file.
 */
public class WelmeVexConfiguration {

	public static String getWelmeVexRootLocation() throws WelmeVexException {
		String root = System.getenv("WELMEVEX_ROOT");
		if (root == null || "".equals(root)) {
			throw new WelmeVexException("Environment variable WELMEVEX_ROOT is not set.");
		}
		return root;
	}

	/**
	 * @return the value of the key in the configuration model file, null when the key is absent
	 */
	public static String getLocation(String name) throws WelmeVexException {
		String file = LocationsUtilFactory.getInstance().getLocationsUtil()
				.getWelmeVexConfigModelLocation();
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException ex) {
			throw new WelmeVexException(ex);
		}
		return properties.getProperty(name);
	}

}
