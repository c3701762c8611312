/*
 * Maps between Eclipse workspace resources and remote repository paths. getRemotePath joins a
 * project's stored repository-location persistent property with the resource's project-relative
 * path, and getLocalPaths reverses this by checking every workspace project's remote prefix and
 * resolving the remainder to a file system location.
 */
package org.welmevex.core.lib.eclipse.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;

public class WelmeVexCoreLibUtil {

	public static String getRemotePath(IResource resource) throws CoreException {

		if (resource == null) {
			return null;
		}

		IProject project = resource.getProject();
		if (project == null) {
			return null;
		}

		// For a project itself this is empty, so getRemotePath(project) yields just the location
		// plus "/".
		String relativeFilePath = resource.getProjectRelativePath().toString();

		if (!project.isAccessible()) {
			return null;
		}

		Map<QualifiedName, String> projectProperties = project
				.getPersistentProperties();

		String remoteProjectPath = null;
		for (Map.Entry<QualifiedName, String> entry : projectProperties.entrySet()) {

			QualifiedName qualifiedName = entry.getKey();
			if ("welmevex_repository_location".equals(qualifiedName
					.getLocalName())) {
				if ("org.welmevex.team.eclipse.repository"
						.equals(qualifiedName.getQualifier())) {
					// The trailing slash makes the prefix test in getLocalPaths match whole
					// segments, so "repo/a/" does not match "repo/ab/x".
					remoteProjectPath = entry.getValue() + "/";
					break;
				}

			}
		}

		if (remoteProjectPath == null) {
			return null;
		}

		return remoteProjectPath.concat(relativeFilePath);

	}

	public static List<String> getLocalPaths(String remotePath) throws CoreException {

		List<String> localPaths = new ArrayList<String>();

		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IProject[] prjs = workspaceRoot.getProjects();
		for (IProject project: prjs) {
			String remoteProjectPath = getRemotePath(project);
			if (remotePath == null || remoteProjectPath == null) {
				continue;
			}

			if (remotePath.startsWith(remoteProjectPath)) {
				String relativePath = remotePath
						.substring(remoteProjectPath.length());
				// Anything after the first "#" is dropped, so "src/A.java#L5" becomes
				// "src/A.java".
				relativePath = relativePath.split("#")[0];
				
				IPath path = new Path(relativePath);

				IResource resource = project.findMember(path);

				// Several projects can share one location, so the list may hold more than one
				// path; it is empty when remotePath is null or nothing matches.
				if (resource != null) {
					
					String localPath = resource.getLocation().toString();
					localPaths.add(localPath);
					
				}

			}
		}
		
		return localPaths;
	}

}
