package org.welmevex.core.lib.util;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * A package registry over the global one that looks a package it lacks up in the repository,
 * under its nsURI: a file there is the package's model, a directory holds .ecore models.
 */
public abstract class AbstractWelmeVexEPackageRegistry extends EPackageRegistryImpl {

	private static final long serialVersionUID = 1L;

	public AbstractWelmeVexEPackageRegistry() {
		super(EPackage.Registry.INSTANCE);
	}

	protected abstract boolean existsInRepository(URI uri);

	protected abstract boolean isFileInRepository(URI uri);

	protected abstract Resource checkOutModel(URI uri);

	protected abstract List<String> getDirEntryNames(URI dirURI);

	/**
	 * A package found in the repository is registered under its nsURI; null when none is found.
	 */
	@Override
	public EPackage getEPackage(String nsURI) {
		EPackage ePackage = super.getEPackage(nsURI);
		if (ePackage != null || nsURI == null) {
			return ePackage;
		}
		URI uri = URI.createURI(nsURI);
		if (!existsInRepository(uri)) {
			return null;
		}
		if (isFileInRepository(uri)) {
			ePackage = findEPackage(checkOutModel(uri), nsURI);
		} else {
			for (String name : getDirEntryNames(uri)) {
				if (ePackage == null && name.endsWith(".ecore")) {
					ePackage = findEPackage(checkOutModel(uri.appendSegments(name.split("/"))), nsURI);
				}
			}
		}
		if (ePackage != null) {
			put(nsURI, ePackage);
		}
		return ePackage;
	}

	private static EPackage findEPackage(Resource resource, String nsURI) {
		for (Iterator<EObject> it = resource.getAllContents(); it.hasNext();) {
			EObject object = it.next();
			if (object instanceof EPackage && nsURI.equals(((EPackage) object).getNsURI())) {
				return (EPackage) object;
			}
		}
		return null;
	}

}
