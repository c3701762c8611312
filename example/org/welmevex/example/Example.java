package org.welmevex.example;

import java.io.File;
import java.util.Iterator;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.welmevex.core.envauth.EnvironmentVariableSessionProvider;
import org.welmevex.core.lib.IRepositoryHelper;
import org.welmevex.core.lib.WelmeVexCoreLib;
import org.welmevex.dosgi.repository.descriptor.RepositoryDirEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryLogEntry;
import org.welmevex.dosgi.repository.descriptor.Session;

/**
 * Checks the model file given on the command line in with its metamodel, lists the repository,
 * checks the model out again with its dependencies and prints what it loaded and the log.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Session session = new EnvironmentVariableSessionProvider().getSession();
		// With no session the program stops before touching EMF or the repository, so nothing is
		// checked in.
		if (session == null) {
			System.err.println("Set WELMEVEX_REPOSITORY_USERNAME and WELMEVEX_REPOSITORY_PASSWORD"
					+ " (and WELMEVEX_ROOT to the folder of serverConfiguration/welmevex.config).");
			return;
		}
		// The EMF set-up that a plain Java caller does itself.
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		// EMF's registry tries the exact extension before the "*" entry, so .ecore files get the
		// Ecore factory and all other files the XMI one.
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("ecore", new EcoreResourceFactoryImpl());

		IRepositoryHelper helper = WelmeVexCoreLib.getRepositoryHelper();
		helper.setEnableDependencies(true);
		// Both settings are made on the shared helper before the first repository call, so they
		// hold for the check-in and the check-out below.
		helper.setModelExtensions(new String[] { "ecore", "xmi" });

		// The first argument is required; with none, args[0] throws
		// ArrayIndexOutOfBoundsException.
		File file = new File(args[0]);
		URI localUri = URI.createFileURI(file.getAbsolutePath());
		Resource model = new ResourceSetImpl().getResource(localUri, true);
		URI remoteUri = URI.createURI("http://examples/" + file.getName());
		model.setURI(remoteUri);
		helper.checkInModel(session, model, localUri, null, "Example check-in of " + file.getName());

		System.out.println("Repository entries:");
		for (RepositoryDirEntry entry : helper.getDirEntries(session, URI.createURI("http://"), "-1")) {
			System.out.println("  " + entry.getKind() + " " + entry.getUri());
		}

		ResourceSet resourceSet = new ResourceSetImpl();
		// A fresh resource set and an empty resource at the repository URI. The helper fills it,
		// so nothing is shared with the model loaded above.
		Resource checkedOut = resourceSet.createResource(remoteUri);
		helper.checkoutModelWithDependencies(session, checkedOut, "-1", null);
		System.out.println("Objects of " + remoteUri + ":");
		// getAllContents walks the whole containment tree, nested objects included. Each line
		// lists every attribute the class has, inherited ones too.
		for (Iterator<EObject> it = checkedOut.getAllContents(); it.hasNext();) {
			EObject object = it.next();
			StringBuilder line = new StringBuilder("  " + object.eClass().getName());
			for (EAttribute attribute : object.eClass().getEAllAttributes()) {
				line.append(" " + attribute.getName() + "=" + object.eGet(attribute));
			}
			System.out.println(line);
		}

		System.out.println("Log:");
		// The arguments follow getLogEntries' order: target paths, start "0", end "-1",
		// changedPath true, strictNode false, limit 0, no merged revisions, no revision
		// properties.
		for (RepositoryLogEntry entry : helper.getLogEntries(session, new String[] { "http://" },
				"0", "-1", true, false, 0, false, new String[0])) {
			System.out.println("  r" + entry.getRevision() + " " + entry.getAuthor() + ": "
					+ entry.getMessage() + " " + entry.getChangedPaths());
		}
	}

}
