/*
 * Starts one repository server per class loader and gives tests its address, the configuration
 * file and two sessions. The first start() launches the server under the class lock, caches its
 * URL in location and writes it as repositoryLocation through writeConfiguration. Later calls
 * return the cached URL and leave the file alone, so a test that overwrites the file must write
 * the location back itself.
 */
package org.welmevex.core.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.welmevex.core.envauth.EnvironmentVariableSessionProvider;
import org.welmevex.dosgi.repository.descriptor.Property;
import org.welmevex.dosgi.repository.descriptor.Session;
import org.welmevex.stubs.RepositoryServer;

/**
 * Starts the stand-in repository server on a free port for users alice (the environment's) and
 * bob, and writes the configuration file that points the library at it.
 */
public class TestRepository {

	/**
	 * Null until the first start(), then the fixed URL, so the server is started at most once.
	 */
	private static String location;

	public static synchronized String start() throws IOException {
		if (location == null) {
			int port = RepositoryServer.start(0, Map.of("alice", "secret", "bob", "other"))
					.getAddress().getPort();
			location = "http://127.0.0.1:" + port + "/repository";
			writeConfiguration("repositoryLocation=" + location + "\n");
		}
		return location;
	}

	/** Writes $WELMEVEX_ROOT/serverConfiguration/welmevex.config. */
	public static void writeConfiguration(String content) throws IOException {
		// If WELMEVEX_ROOT is unset, getenv gives null and File(null, child) resolves
		// serverConfiguration against the working directory.
		File folder = new File(System.getenv("WELMEVEX_ROOT"), "serverConfiguration");
		folder.mkdirs();
		// FileWriter truncates an earlier file, so each call replaces the whole configuration
		// rather than adding to it.
		try (FileWriter writer = new FileWriter(new File(folder, "welmevex.config"))) {
			writer.write(content);
		}
	}

	public static Session alice() {
		return new EnvironmentVariableSessionProvider().getSession();
	}

	public static Session bob() {
		Session session = new Session();
		// These username and password properties match the bob entry given to the server in
		// start(), so the server accepts the session without an authenticate call.
		for (String[] pair : new String[][] { { "username", "bob" }, { "password", "other" } }) {
			Property property = new Property();
			property.setKey(pair[0]);
			property.setValue(pair[1]);
			session.getProperties().add(property);
		}
		return session;
	}

}
