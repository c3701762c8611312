/*
 * Boots an OSGi framework through Atomos, with its storage and the Eclipse workspace in a
 * temporary folder, builds two workspace projects and checks how WelmeVexCoreLibUtil maps between
 * workspace files and repository paths. Only p1 carries the repository-location property. Its file
 * therefore maps to repo/p1/m/a.xmi and back, while p2's file has no remote path and an unknown
 * repository path gives no local paths. The workspace is reached only after framework.start(), and
 * the framework is stopped in finally so a failed assertion does not leave it running.
 */
package org.welmevex.core.lib.eclipse.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.QualifiedName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Runs inside Equinox, started in this JVM as the Eclipse host would be.
 */
public class WelmeVexCoreLibUtilTest {

	@TempDir
	File tmp;

	/**
	 * Creates and opens the project, then adds folder m holding an empty m/a.xmi; the null
	 * arguments are progress monitors.
	 */
	private static IProject project(IWorkspaceRoot root, String name) throws Exception {
		IProject project = root.getProject(name);
		project.create(null);
		project.open(null);
		project.getFolder("m").create(true, true, null);
		project.getFile("m/a.xmi").create(new ByteArrayInputStream(new byte[0]), true, null);
		return project;
	}

	@Test
	void remoteAndLocalPaths() throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Constants.FRAMEWORK_STORAGE, new File(tmp, "osgi").getAbsolutePath());
		// Cleans the framework storage on its first init, so no cached bundle state from the
		// folder is reused.
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// osgi.instance.area is where Equinox places the Eclipse workspace; it is given as a file
		// URI, not a plain path.
		properties.put("osgi.instance.area", new File(tmp, "workspace").toURI().toString());
		Framework framework = Atomos.newAtomos(properties).newFramework(properties);
		framework.start();
		try {
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IProject p1 = project(root, "p1");
			// With the location repo/p1 on the project, the file's project-relative path m/a.xmi
			// is appended to give repo/p1/m/a.xmi in the first assertion.
			p1.setPersistentProperty(new QualifiedName("org.welmevex.team.eclipse.repository",
					"welmevex_repository_location"), "repo/p1");
			IProject p2 = project(root, "p2");
			IFile file = p1.getFile("m/a.xmi");

			assertEquals("repo/p1/m/a.xmi", WelmeVexCoreLibUtil.getRemotePath(file));
			assertNull(WelmeVexCoreLibUtil.getRemotePath(p2.getFile("m/a.xmi")));
			// The fragment #//x names an object inside the model, and the mapping still finds p1's
			// file, returning its absolute location on disk.
			assertEquals(List.of(file.getLocation().toString()),
					WelmeVexCoreLibUtil.getLocalPaths("repo/p1/m/a.xmi#//x"));
			assertTrue(WelmeVexCoreLibUtil.getLocalPaths("repo/p3/m/a.xmi").isEmpty());
		} finally {
			framework.stop();
			// Waits up to 10000 ms for the stop to finish before JUnit removes the temporary
			// folder.
			framework.waitForStop(10000);
		}
	}

}
