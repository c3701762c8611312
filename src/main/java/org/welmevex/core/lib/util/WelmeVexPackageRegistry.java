/*
 * Implements the repository hooks of AbstractWelmeVexEPackageRegistry with the IRepositoryHelper
 * from WelmeVexCoreLib, so packages can be looked up and loaded from the repository. Queries use
 * revision string "-1" and the session set through setSession. checkOutModel also needs a resource
 * set from setResourceSet. Every helper exception is rethrown wrapped in a RuntimeException.
 */
package org.welmevex.core.lib.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.welmevex.core.lib.WelmeVexCoreLib;
import org.welmevex.dosgi.repository.descriptor.RepositoryDirEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryNodeKind;
import org.welmevex.dosgi.repository.descriptor.Session;

/**
 * This is a specialized EPackage.Registry that looks up EPackages in the WelmeVex repository.
 *
 */
public class WelmeVexPackageRegistry extends AbstractWelmeVexEPackageRegistry {

	
	private static final long serialVersionUID = 1872524641621166113L;
	
	private Session session;
	
	private ResourceSet resourceSet;
	
	
	/**
	 * @param session Repository session info.
	 */
	public void setSession(Session session) {
		this.session = session;
	}
	
	public void setResourceSet(ResourceSet resourceSet) {
		this.resourceSet = resourceSet;
	}
	
	@Override
	protected boolean existsInRepository(URI uri) {
		try {
			return WelmeVexCoreLib.getRepositoryHelper().exists(this.session, uri, "-1");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	protected boolean isFileInRepository(final URI uri) {
		// The result is true as soon as any entry for the URI has kind FILE; an empty entry list
		// gives false.
		List<RepositoryDirEntry> repositoryDirEntries;
		try {
			repositoryDirEntries = WelmeVexCoreLib.getRepositoryHelper().getInfo(this.session, uri, "-1");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		for (final RepositoryDirEntry repositoryDirEntry : repositoryDirEntries) {
			if (RepositoryNodeKind.FILE.equals(repositoryDirEntry.getKind())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected Resource checkOutModel(URI uri) {
		// The resource is created in the configured resource set before the helper fills it, so it
		// stays in that set even when the checkout throws.
		final Resource r = this.resourceSet.createResource(uri);
		try {
			WelmeVexCoreLib.getRepositoryHelper().checkOutModel(this.session, r, Collections.EMPTY_MAP);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return r;
	}
	
	@Override
	protected List<String> getDirEntryNames(final URI dirURI) {
		
		final List<String> entryNames = new ArrayList<String>();
		
		RepositoryDirEntry[] entries;
		
		try {
			entries = WelmeVexCoreLib.getRepositoryHelper().getDirEntries(this.session, dirURI, "-1");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		
		// Names are returned in the order the helper gives the entries, with no filtering by kind.
		for (final RepositoryDirEntry entry : entries) {
			entryNames.add(entry.getName());
		}
		
		return entryNames;
		
	}
	
}
