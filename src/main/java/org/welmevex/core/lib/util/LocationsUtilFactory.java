/*
 * Supplies one shared AbstractLocationsUtil through a lazily created singleton factory. The
 * factory asks the Eclipse extension registry for an implementation contributed to the locations
 * extension point. It falls back to DefaultLocationsUtil when none is found or the registry cannot
 * be used. After the first lookup, both the chosen instance and the extension list are cached.
 */
package org.welmevex.core.lib.util;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

public class LocationsUtilFactory {
	
	
	private static LocationsUtilFactory _instance;

	private static final String extensionPointID = "org.welmevex.core.lib.locations";

	private static IExtension[] extensions;

	private AbstractLocationsUtil util;
	
	private LocationsUtilFactory() {
	}

	public static synchronized LocationsUtilFactory getInstance() {
		if (_instance == null) {
			_instance = new LocationsUtilFactory();
		}
		return _instance;
	}
	
	public AbstractLocationsUtil getLocationsUtil() {
		if (util == null) {
			final AbstractLocationsUtil loadedUtil = createLocationsUtil();
			if (loadedUtil != null) {
				util = loadedUtil;
			} else {
				util = new DefaultLocationsUtil();
			}
		}
		return util;
	}

	private static IExtension[] getExtensions() {
		if (extensions == null) {
			IExtensionRegistry registry = RegistryFactory.getRegistry();
			final IExtensionPoint extensionPoint = registry.getExtensionPoint(extensionPointID);
			extensions = extensionPoint.getExtensions();
		}
		return extensions;
	}

	private AbstractLocationsUtil createLocationsUtil() {
		try {
			
			// Checks that the Eclipse registry classes are present; if they are not, the exception
			// leads to the reflective DefaultLocationsUtil fallback below.
			Class.forName("org.eclipse.core.runtime.RegistryFactory");
			
			// Only the first configuration element of the first extension that has any is
			// instantiated; with no such extension null is returned and getLocationsUtil
			// substitutes DefaultLocationsUtil.
			for (IExtension extension : getExtensions()) {
				IConfigurationElement[] configurationElements = extension.getConfigurationElements();
				if (configurationElements.length == 0) {
					continue;
				}
				IConfigurationElement configurationElement = configurationElements[0];
				return (AbstractLocationsUtil) configurationElement
						.createExecutableExtension("class");
			}
			return null;
		} catch (Exception ex) {
			try {
				Class<?> locationsUtilClass = Class.forName("org.welmevex.core.lib.util.DefaultLocationsUtil");
				return (AbstractLocationsUtil) locationsUtilClass.newInstance();
			} catch (Exception ex2) {
				throw new RuntimeException(ex2);
			}
		}
	}

}
