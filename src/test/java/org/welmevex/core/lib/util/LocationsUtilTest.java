/*
 * Checks how the locations utility reads welmevex.config under WELMEVEX_ROOT/serverConfiguration.
 * With both entries present, the secure repository location wins. With only the plain entry, that
 * entry is used unless the repository helper forces a secure connection. Without the file, the
 * repository locations are null and the notification location comes from
 * WELMEVEX_NOTIFICATION_LOCATION. Both tests rewrite or delete the same file, so they share state
 * through it.
 */
package org.welmevex.core.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.welmevex.core.lib.TestRepository;
import org.welmevex.core.lib.WelmeVexCoreLib;
import org.welmevex.core.lib.dosgi.AbstractWelmeVexHelper;

public class LocationsUtilTest {

	private final AbstractLocationsUtil util = LocationsUtilFactory.getInstance().getLocationsUtil();

	@Test
	void locationsFromConfiguration() throws Exception {
		String root = System.getenv("WELMEVEX_ROOT");
		assertEquals(root + File.separator + "serverConfiguration" + File.separator + "welmevex.config",
				util.getWelmeVexConfigModelLocation());
		// Each write replaces the whole file, so the entries of this first write do not carry over
		// to the second.
		TestRepository.writeConfiguration("notificationLocation=http://n\n"
				+ "secureRepositoryLocation=https://s/repository\nrepositoryLocation=http://r/repository\n");
		assertEquals("http://n", util.getNotificationLocation());
		assertEquals("https://s/repository", util.getRepositoryLocation());

		TestRepository.writeConfiguration("repositoryLocation=http://r/repository\n");
		assertNull(util.getSecureRepositoryLocation());
		assertEquals("http://r/repository", util.getRepositoryLocation());
		AbstractWelmeVexHelper helper = (AbstractWelmeVexHelper) WelmeVexCoreLib.getRepositoryHelper();
		// The flag is set on the shared helper, so it is reset in finally to keep later tests from
		// seeing it.
		helper.setForceSecureConnection(true);
		try {
			assertNull(util.getRepositoryLocation());
		} finally {
			helper.setForceSecureConnection(false);
		}
	}

	@Test
	void withoutConfigurationFile() throws Exception {
		// delete's result is ignored, so the test also covers a file that was never written.
		new File(util.getWelmeVexConfigModelLocation()).delete();
		assertEquals(System.getenv("WELMEVEX_NOTIFICATION_LOCATION"), util.getNotificationLocation());
		assertNull(util.getSecureRepositoryLocation());
		assertNull(util.getRepositoryLocation());
	}

}
