/*
 * Checks how the repository helper stores and loads EMF models built on a dynamic metamodel. The
 * @BeforeAll method writes a metamodel and several models into one shared temporary folder,
 * including cross-file references, a reference cycle and a dangling reference. Each test then
 * loads those files, gives them remote URIs and checks them in. Every test uses its own remote
 * folder because the repository and the static helper settings persist across tests. The one test
 * that changes a helper setting restores it in a finally block.
 */
package org.welmevex.core.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.welmevex.core.lib.util.DynamicEFactoryImpl;
import org.welmevex.core.lib.util.WelmeVexClientURIHandler;
import org.welmevex.core.lib.util.WelmeVexPackageRegistry;
import org.welmevex.core.lib.util.WelmeVexURIHandler;
import org.welmevex.dosgi.repository.descriptor.IncomingReferencesInfo;
import org.welmevex.dosgi.repository.descriptor.OutgoingReferencesInfo;
import org.welmevex.dosgi.repository.descriptor.Session;
import org.welmevex.dosgi.repository.descriptor.UnresolvedReferencesException;

/**
 * Models of a small library metamodel (a Library holds Books and Loans, a Loan references a Book),
 * saved by EMF to local files, through the repository.
 */
public class ModelsTest {

	/**
	 * Namespace URI of the dynamic package. After a model that uses it is checked in, the
	 * repository is expected to hold something at this exact URI.
	 */
	private static final String NS_URI = "http://example.org/library";

	/**
	 * Static, so JUnit creates it once before createModels runs, and every test reads the files
	 * written there.
	 */
	@TempDir
	static File local;

	private static IRepositoryHelper helper;

	private static Session alice;

	@BeforeAll
	static void createModels() throws Exception {
		// The "*" entry maps every extension without its own factory to XMI, so .xmi, .profile.uml
		// and .shelf files load and save as XMI. Without a factory, createResource would return
		// null.
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("ecore", new EcoreResourceFactoryImpl());
		TestRepository.start();
		helper = WelmeVexCoreLib.getRepositoryHelper();
		// Dependency handling and the model extensions are set once on the shared helper, before
		// any test checks in a model.
		helper.setEnableDependencies(true);
		helper.setModelExtensions(new String[] { "ecore", "*.xmi" });
		alice = TestRepository.alice();

		ResourceSet resourceSet = new ResourceSetImpl();
		EPackage ePackage = EcoreFactory.eINSTANCE.createEPackage();
		ePackage.setName("library");
		ePackage.setNsPrefix("library");
		ePackage.setNsURI(NS_URI);
		EClass library = eClass(ePackage, "Library");
		EClass book = eClass(ePackage, "Book");
		EClass loan = eClass(ePackage, "Loan");
		// Books and loans are contained lists; the single non-containment book reference is what
		// creates links between files.
		reference(library, "books", book, true);
		reference(library, "loans", loan, true);
		reference(loan, "book", book, false);
		save(resourceSet, "library.ecore", ePackage);

		EObject lib = EcoreUtil.create(library);
		EObject first = book(lib, "Emma");
		save(resourceSet, "library.xmi", lib);
		EObject loans = EcoreUtil.create(library);
		// The loan in loans.xmi points at the book in library.xmi, which gives the cross-file
		// reference library.xmi#//@books.0 that the dependency test expects.
		lend(loans, first);
		save(resourceSet, "loans.xmi", loans);
		// a local copy of a standard profile with a model that uses it, and two models that
		// reference each other
		EObject profile = EcoreUtil.create(library);
		EObject profiled = EcoreUtil.create(library);
		lend(profiled, book(profile, "Standard"));
		// The profile is placed in its resource first, so that saving profiled.xmi finds a
		// resource for the referenced book to point into.
		save(resourceSet, "Standard.profile.uml", profile);
		save(resourceSet, "profiled.xmi", profiled);
		EObject a = EcoreUtil.create(library);
		EObject b = EcoreUtil.create(library);
		lend(a, book(b, "Persuasion"));
		lend(b, book(a, "Emma"));
		// a.xmi gets a resource but is not saved yet, so b.xmi can be saved with a reference into
		// it; a is saved after b, which closes the cycle.
		resourceSet.createResource(fileUri("a.xmi")).getContents().add(a);
		save(resourceSet, "b.xmi", b);
		a.eResource().save(null);
		// Renaming library.xmi's resource in memory to a file that is never written makes
		// broken.xmi refer to a missing file. Here broken.xmi takes the loans root out of
		// loans.xmi's resource, while the files already on disk keep their content.
		first.eResource().setURI(fileUri("missing.xmi"));
		save(resourceSet, "broken.xmi", loans);
	}

	/**
	 * Gives every class a string name attribute, which book sets and bookNames reads.
	 */
	private static EClass eClass(EPackage ePackage, String name) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		ePackage.getEClassifiers().add(eClass);
		EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName("name");
		attribute.setEType(EcorePackage.Literals.ESTRING);
		eClass.getEStructuralFeatures().add(attribute);
		return eClass;
	}

	private static void reference(EClass from, String name, EClass to, boolean containment) {
		EReference reference = EcoreFactory.eINSTANCE.createEReference();
		reference.setName(name);
		reference.setEType(to);
		reference.setContainment(containment);
		// Containment lists are unbounded (-1) and the cross reference holds one value, so list
		// may cast only the two containment features.
		reference.setUpperBound(containment ? -1 : 1);
		from.getEStructuralFeatures().add(reference);
	}

	private static EObject book(EObject library, String name) {
		// Finds Book through the library's own package, so this works with whichever copy of the
		// metamodel the library was created from.
		EClass book = (EClass) library.eClass().getEPackage().getEClassifier("Book");
		EObject theBook = EcoreUtil.create(book);
		theBook.eSet(book.getEStructuralFeature("name"), name);
		list(library, "books").add(theBook);
		return theBook;
	}

	private static void lend(EObject library, EObject book) {
		EClass loan = (EClass) library.eClass().getEPackage().getEClassifier("Loan");
		EObject theLoan = EcoreUtil.create(loan);
		theLoan.eSet(loan.getEStructuralFeature("book"), book);
		list(library, "loans").add(theLoan);
	}

	@SuppressWarnings("unchecked")
	private static EList<EObject> list(EObject object, String feature) {
		// The unchecked cast holds only for features with many values; for the single book
		// reference, eGet returns an EObject.
		return (EList<EObject>) object.eGet(object.eClass().getEStructuralFeature(feature));
	}

	private static void save(ResourceSet resourceSet, String name, EObject root) throws Exception {
		Resource resource = resourceSet.createResource(fileUri(name));
		resource.getContents().add(root);
		resource.save(null);
	}

	private static URI fileUri(String name) {
		return URI.createFileURI(new File(local, name).getAbsolutePath());
	}

	/** Loads a local model as a tool does: the metamodel from its local file, registered. */
	private static Resource loadLocal(String name) {
		ResourceSet resourceSet = new ResourceSetImpl();
		EPackage ePackage = (EPackage) resourceSet.getResource(fileUri("library.ecore"), true)
				.getContents().get(0);
		// Registering the package under its nsURI in this resource set lets the model's namespace
		// resolve to the package just loaded.
		resourceSet.getPackageRegistry().put(NS_URI, ePackage);
		return resourceSet.getResource(fileUri(name), true);
	}

	private static Resource checkIn(String name, String remote) throws Exception {
		Resource resource = loadLocal(name);
		// The resource gets its remote URI, and its local file URI is passed as well.
		// checkInModelWithMetamodel then finds library.ecore in getFilesToCheckin.
		resource.setURI(URI.createURI(remote));
		helper.checkInModel(alice, resource, fileUri(name), null, "check in " + name);
		return resource;
	}

	private static List<String> bookNames(Resource resource) {
		EObject lib = resource.getContents().get(0);
		// Returns the book names of the first root, in containment order.
		return list(lib, "books").stream()
				.map(b -> (String) b.eGet(b.eClass().getEStructuralFeature("name"))).toList();
	}

	@Test
	void checkInModelWithMetamodel() throws Exception {
		// After one check-in, the model, a metamodel file next to it and an entry at NS_URI are
		// all expected to exist.
		checkIn("library.xmi", "http://examples/library.xmi");
		assertTrue(helper.exists(alice, URI.createURI("http://examples/library.xmi"), "-1"));
		assertTrue(helper.exists(alice, URI.createURI("http://examples/library.ecore"), "-1"));
		assertTrue(helper.exists(alice, URI.createURI(NS_URI), "-1"));
		assertEquals(List.of(fileUri("library.ecore").toString()), helper.getFilesToCheckin());

		helper.setProjectPathMap(new HashMap<String, String>(
				Map.of(URI.createFileURI(local.getAbsolutePath()).toString(), "http://examples/list/")));
		try {
			helper.checkInModel(alice, List.of(loadLocal("library.xmi"), loadLocal("loans.xmi")), null,
					"list");
		} finally {
			helper.setProjectPathMap(new HashMap<String, String>());
		}
		assertTrue(helper.exists(alice, URI.createURI("http://examples/list/library.xmi"), "-1"));
		assertTrue(helper.exists(alice, URI.createURI("http://examples/list/loans.xmi"), "-1"));

		// a local copy of a standard profile is stored next to the model
		checkIn("profiled.xmi", "http://examples/profiled/profiled.xmi");
		assertTrue(helper.exists(alice, URI.createURI("http://examples/profiled/Standard.profile.uml"), "-1"));

		// an emx model is stored through a copy, and the caller's model keeps its root
		Resource emx = loadLocal("library.xmi");
		// Reading Emma from emx afterwards shows the root is still in the caller's resource, and
		// the checked-out bytes show that the content reached the repository.
		emx.setURI(URI.createURI("http://examples/library.emx"));
		helper.checkInModel(alice, emx, null, "emx");
		assertEquals(List.of("Emma"), bookNames(emx));
		assertTrue(new String(helper.checkOutFile(alice, emx.getURI(), "-1").readAllBytes()).contains("Emma"));
	}

	@Test
	void checkOutModelFindsMetamodelInRepository() throws Exception {
		Resource library = checkIn("library.xmi", "http://examples/out/library.xmi");
		// The newest entry's revision, read with a null date, is kept so the first version can be
		// checked out after the rename.
		long first = helper.getExtendedLogEntry(alice, "http://examples/out/library.xmi", null).getRevision();
		EObject book = list(library.getContents().get(0), "books").get(0);
		book.eSet(book.eClass().getEStructuralFeature("name"), "Persuasion");
		// The resource already carries its remote URI, so no local URI is given for the second
		// check-in.
		helper.checkInModel(alice, library, null, "rename");

		Resource fresh = new ResourceSetImpl().createResource(URI.createURI("http://examples/out/library.xmi"));
		// A fresh resource set has no package registered, so the NS_URI assertion shows the
		// metamodel was found through the repository.
		helper.checkOutModel(alice, fresh, null);
		assertEquals(List.of("Persuasion"), bookNames(fresh));
		assertEquals(NS_URI, fresh.getContents().get(0).eClass().getEPackage().getNsURI());

		Resource old = new ResourceSetImpl().createResource(URI.createURI("http://examples/out/library.xmi"));
		helper.checkOutModelWithRevision(alice, old, Long.toString(first), null);
		assertEquals(List.of("Emma"), bookNames(old));

		// A metamodel kept in a folder named by its nsURI is found by the package registry.
		ResourceSet resourceSet = new ResourceSetImpl();
		EPackage shelf = (EPackage) resourceSet.getResource(fileUri("library.ecore"), true).getContents().get(0);
		// The metamodel copy gets a new nsURI and a new file, which leaves library.ecore on disk
		// unchanged. a.shelf is an instance of this copy, saved as XMI.
		shelf.setNsURI("http://example.org/shelf");
		shelf.eResource().setURI(fileUri("shelf.ecore"));
		shelf.eResource().save(null);
		Resource shelfLocal = resourceSet.createResource(fileUri("a.shelf"));
		shelfLocal.getContents().add(EcoreUtil.create((EClass) shelf.getEClassifier("Library")));
		shelfLocal.save(null);
		helper.checkInFile(alice, URI.createURI("http://example.org/shelf/shelf.ecore"), new File(local, "shelf.ecore"), "shelf");
		helper.checkInFile(alice, URI.createURI("http://examples/a.shelf"), new File(local, "a.shelf"), "model");
		Resource shelfModel = new ResourceSetImpl().createResource(URI.createURI("http://examples/a.shelf"));
		helper.checkOutModel(alice, shelfModel, null);
		assertEquals("http://example.org/shelf", shelfModel.getContents().get(0).eClass().getEPackage().getNsURI());
		assertTrue(shelfModel.getResourceSet().getPackageRegistry() instanceof WelmeVexPackageRegistry);
	}

	@Test
	void checkOutModelWithDependencies() throws Exception {
		checkIn("library.xmi", "http://examples/deps/library.xmi");
		ResourceSet resourceSet = new ResourceSetImpl();
		Resource resource = resourceSet.createResource(URI.createURI("http://examples/deps/library.xmi"));
		// Revision "-1" loads the newest model together with what it depends on. The package is
		// registered in the same resource set with a DynamicEFactoryImpl factory.
		helper.checkoutModelWithDependencies(alice, resource, "-1", null);
		EPackage ePackage = resourceSet.getPackageRegistry().getEPackage(NS_URI);
		assertTrue(ePackage.getEFactoryInstance() instanceof DynamicEFactoryImpl);
		assertEquals(List.of("Emma"), bookNames(resource));

		// two models that reference each other
		for (String[] step : new String[][] { { "a.xmi", "library.xmi" }, { "b.xmi", "b.xmi" }, { "a.xmi", "a.xmi" } }) {
			// Each step names a remote file and the local file stored there. a.xmi first gets
			// library.xmi's content, so it exists when b.xmi, which refers to it, is checked in;
			// a.xmi then gets its real content.
			helper.checkInFile(alice, URI.createURI("http://examples/deps/" + step[0]), new File(local, step[1]), step[0]);
		}
		Resource a = new ResourceSetImpl().createResource(URI.createURI("http://examples/deps/a.xmi"));
		helper.checkoutModelWithDependencies(alice, a, "-1", null);
		assertEquals(List.of("Emma"), bookNames(a));
		// b.xmi is looked up without loading, so it must already be in a's resource set after the
		// checkout.
		assertEquals(List.of("Persuasion"),
				bookNames(a.getResourceSet().getResource(URI.createURI("http://examples/deps/b.xmi"), false)));
	}

	@Test
	void dependenciesAndReferencingResources() throws Exception {
		checkIn("library.xmi", "http://examples/refs/library.xmi");
		checkIn("loans.xmi", "http://examples/refs/loans.xmi");
		// EMF's default fragment for the first element of books in the first root.
		URI bookUri = URI.createURI("http://examples/refs/library.xmi#//@books.0");

		OutgoingReferencesInfo[] outgoing = helper.getOutgoingReferences(alice,
				URI.createURI("http://examples/refs/loans.xmi"));
		// The outgoing list must include library.xmi, and getDependencies must report the same
		// number of outgoing entries.
		assertTrue(List.of(outgoing).stream()
				.anyMatch(o -> o.getModelUrl().equals("http://examples/refs/library.xmi")));
		assertEquals(outgoing.length, helper.getDependencies(alice,
				URI.createURI("http://examples/refs/loans.xmi")).getOutgoingReferencesInfos().size());
		IncomingReferencesInfo[] incoming = helper.getIncomingReferences(alice, bookUri);
		// In this folder only loans.xmi refers to the book, so exactly one incoming entry is
		// expected, with Loan as its type.
		assertEquals(1, incoming.length);
		assertEquals("http://examples/refs/loans.xmi#//@loans.0", incoming[0].getReferencingObjectUri());
		assertEquals(NS_URI + "#//Loan", incoming[0].getObjectTypeUri());

		// Filters by the type of the referencing object: Loan returns the one resource, and Book
		// returns none.
		List<Resource> referencing = helper.getReferencingResources(alice, bookUri,
				URI.createURI(NS_URI + "#//Loan"));
		assertEquals(1, referencing.size());
		assertEquals(1, list(referencing.get(0).getContents().get(0), "loans").size());
		assertTrue(helper.getReferencingResources(alice, bookUri, URI.createURI(NS_URI + "#//Book"))
				.isEmpty());
	}

	@Test
	void unresolvedReferenceRefused() {
		// broken.xmi refers to missing.xmi, which was never written, so the check-in must fail.
		assertThrows(UnresolvedReferencesException.class,
				() -> checkIn("broken.xmi", "http://examples/broken/broken.xmi"));
	}

	@Test
	void uriHandlersReadTestAndDelete() throws Exception {
		checkIn("library.xmi", "http://examples/uh/a.xmi");
		checkIn("library.xmi", "http://examples/uh/b.xmi");
		// Each handler type works on its own model, a.xmi or b.xmi, because each model is deleted
		// at the end of its round.
		WelmeVexClientURIHandler client = new WelmeVexClientURIHandler(helper);
		client.setSession(alice);
		WelmeVexURIHandler older = new WelmeVexURIHandler(helper);
		older.setSession(alice);
		Map<String, URIHandler> handlers = Map.of("a", client, "b", older);
		for (Map.Entry<String, URIHandler> entry : handlers.entrySet()) {
			ResourceSet resourceSet = new ResourceSetImpl();
			// Index 0 puts the handler ahead of EMF's default handlers, so http URIs reach the
			// repository instead of the network.
			resourceSet.getURIConverter().getURIHandlers().add(0, entry.getValue());
			URI uri = URI.createURI("http://examples/uh/" + entry.getKey() + ".xmi");
			assertEquals(List.of("Emma"), bookNames(resourceSet.getResource(uri, true)));
			assertTrue(resourceSet.getURIConverter().exists(uri, null));
			// Deleting through the URI converter must remove the file from the repository itself.
			resourceSet.getURIConverter().delete(uri, null);
			assertFalse(helper.exists(alice, uri, "-1"));
		}
	}

}
