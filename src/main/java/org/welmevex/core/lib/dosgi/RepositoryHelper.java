package org.welmevex.core.lib.dosgi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Holder;

import org.eclipse.emf.common.CommonPlugin;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.welmevex.core.lib.IRepositoryHelper;
import org.welmevex.core.lib.WelmeVexCoreLib;
import org.welmevex.core.lib.configuration.WelmeVexException;
import org.welmevex.core.lib.configuration.WelmeVexServiceException;
import org.welmevex.core.lib.types.DefaultWelmeVexDataSource;
import org.welmevex.core.lib.types.IWelmeVexDataSource;
import org.welmevex.core.lib.types.Status;
import org.welmevex.core.lib.util.DynamicEFactoryImpl;
import org.welmevex.core.lib.util.WelmeVexClientURIHandler;
import org.welmevex.core.lib.util.WelmeVexCoreUtil.StringUtil;
import org.welmevex.core.lib.util.WelmeVexCoreUtil.URIUtil;
import org.welmevex.core.lib.util.WelmeVexPackageRegistry;
import org.welmevex.dosgi.repository.descriptor.ConstraintViolationException;
import org.welmevex.dosgi.repository.descriptor.DependenciesInfo;
import org.welmevex.dosgi.repository.descriptor.ExtendedRepositoryLogEntry;
import org.welmevex.dosgi.repository.descriptor.IncomingReferencesInfo;
import org.welmevex.dosgi.repository.descriptor.InvalidRevisionException;
import org.welmevex.dosgi.repository.descriptor.InvalidValueException;
import org.welmevex.dosgi.repository.descriptor.LockInfo;
import org.welmevex.dosgi.repository.descriptor.LockedException;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.OptionMapEntry;
import org.welmevex.dosgi.repository.descriptor.OptionsMap;
import org.welmevex.dosgi.repository.descriptor.OutgoingReferencesInfo;
import org.welmevex.dosgi.repository.descriptor.PathFileContentMapEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.RepositoryDirEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryLogEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryNodeKind;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.dosgi.repository.descriptor.Session;
import org.welmevex.dosgi.repository.descriptor.UnresolvedReferencesException;

public class RepositoryHelper extends AbstractWelmeVexHelper implements
		IRepositoryHelper {

	/**
	 * Sent to the service as the dependency flag on every model check-in or creation. In
	 * _checkInFile it also decides, together with modelExtensions, whether a file goes to the
	 * model endpoints or the plain file endpoints. Defaults to false.
	 */
	private boolean checkDependencies = false;

	/**
	 * Created on first use by its getter. Only the fallback path of checkOutModelWithForce
	 * installs it as a resource set's package registry, and the metamodel registration methods
	 * consult it so they do not fetch a metamodel that is already known.
	 */
	private WelmeVexPackageRegistry welmeVexPackageRegistry;

	/**
	 * Metamodel packages this instance has already registered; registerUMLPackage uses it as a
	 * visited set so a package and its subpackages are walked only once. Entries are never
	 * removed.
	 */
	private final List<EPackage> packages;

	/**
	 * Static, so one map is shared by every instance: setProjectPathMap on any helper changes what
	 * local2remoteUri sees in all of them. Keys are local project paths and values are remote
	 * project paths, compared and joined as plain strings.
	 */
	private static HashMap<String, String> local2remoteProjectPaths;

	/**
	 * _checkInModel replaces this with a new list at the start of each run, so it only holds the
	 * local file URIs recorded during the most recent check-in of a single resource.
	 */
	private List<String> filesToCheckin;

	/**
	 * One handler per helper; getWelmeVexURIHandler overwrites its session on every call, so the
	 * handler carries the session of the most recent check-out.
	 */
	private WelmeVexClientURIHandler welmeVexURIHandler;

	/**
	 * Extension patterns such as "*.uml", ".uml" or "uml", which isExtensionForDependenciesSupport
	 * treats alike. With the empty default, no file counts as a model for dependency handling.
	 */
	private String[] modelExtensions = new String[0];

	public RepositoryHelper() {
		super();
		this.packages = new ArrayList<EPackage>();
	}

	public RepositoryHelper(boolean checkDependencies, String[] modelExtensions) {
		// Chains to the no-argument constructor so the final packages list exists before any
		// registration can happen.
		this();
		this.checkDependencies = checkDependencies;
		this.modelExtensions = modelExtensions;
	}

	private WelmeVexPackageRegistry getWelmeVexPackageRegistry() {
		if (welmeVexPackageRegistry == null) {
			welmeVexPackageRegistry = new WelmeVexPackageRegistry();
		}
		return welmeVexPackageRegistry;
	}

	/**
	 * Reuses one handler instance so the contains check in checkOutModelWithForce recognizes it on
	 * later calls and does not insert it into a handler list twice; only its session is refreshed.
	 */
	private WelmeVexClientURIHandler getWelmeVexURIHandler(Session session) {
		if (welmeVexURIHandler == null) {
			welmeVexURIHandler = new WelmeVexClientURIHandler(this);
		}
		welmeVexURIHandler.setSession(session);
		return welmeVexURIHandler;
	}

	public void setProjectPathMap(HashMap<String, String> localProjectPaths) {
		// Stores the caller's map itself in the static field, so later edits to that map, and
		// calls made through other instances, are both visible to local2remoteUri.
		local2remoteProjectPaths = localProjectPaths;
	}

	public HashMap<String, String> getProjectPathMap() {
		// Creates an empty map on first use. With no entries, local2remoteUri returns null and
		// toRemoteURI falls back to the raw URI string.
		if (local2remoteProjectPaths == null) {
			local2remoteProjectPaths = new HashMap<String, String>();
		}
		return local2remoteProjectPaths;
	}

	public List<String> getFilesToCheckin() {
		// Before any check-in this yields a fresh empty list. Afterwards it returns the list built
		// by the last _checkInModel run, which the caller may modify.
		if (filesToCheckin == null) {
			filesToCheckin = new ArrayList<String>();
		}
		return filesToCheckin;
	}

	public String authenticate(String userId, String password)
			throws RepositoryRuntimeException, InvalidValueException {
		// Pass-through; the result string comes straight from the service.
		return getService().authenticate(userId, password);
	}

	public void checkInModel(Session session, Resource resource,
			Map<?, ?> saveOptions, String logMessage)
			throws RepositoryAuthentificationException,
			NonExistingResourceException, IOException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException {
		// The convenience overloads in this group pass a null local URI and/or null options. All
		// of them end in _checkInModel, which substitutes an empty URI for the first and an empty
		// options map for the second.
		checkInModel(session, resource, null, saveOptions, logMessage, null);
	}

	public void checkInModel(Session session, Resource resource,
			Map<?, ?> saveOptions, String logMessage, Map<String, Object> options)
			throws RepositoryAuthentificationException,
			NonExistingResourceException, IOException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException {
		checkInModel(session, resource, null, saveOptions, logMessage, options);
	}

	public void checkInModel(Session session, Resource resource,
			URI localResourceUri, Map<?, ?> saveOptions, String logMessage)
			throws RepositoryAuthentificationException,
			NonExistingResourceException, IOException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException {
		checkInModel(session, resource, localResourceUri, saveOptions,
				logMessage, null);
	}

	public void checkInModel(Session session, Resource resource,
			URI localResourceUri, Map<?, ?> saveOptions, String logMessage,
			Map<String, Object> options)
			throws RepositoryAuthentificationException,
			NonExistingResourceException, IOException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException {
		_checkInModel(session, resource, localResourceUri, saveOptions,
				logMessage, options);
	}

	public void checkOutModel(Session session, Resource resource,
			Map<?, ?> loadOptions) throws IOException,
			RepositoryAuthentificationException, UnresolvedReferencesException,
			NonExistingResourceException {
		// Checks out revision "-1" by routing through the list-based overload with a one-element
		// list.
		checkOutModelWithRevision(session, resource, "-1", loadOptions);
	}

	public void checkOutModelWithRevision(Session session, Resource resource,
			String revision, Map<?, ?> loadOptions) throws IOException,
			RepositoryAuthentificationException, UnresolvedReferencesException,
			NonExistingResourceException {
		List<Resource> resources = new ArrayList<Resource>();
		resources.add(resource);
		checkOutModelWithRevision(session, resources, revision, loadOptions);
	}

	/**
	 * Guards getRootNSURI, whose unchecked cast and get(0) need a non-empty content list whose
	 * first root is an EPackage; later roots are not inspected.
	 */
	private static boolean rootIsEPackage(Resource r) {
		EList<EObject> contents = r.getContents();
		if (contents == null) {
			return false;
		}
		if (contents.isEmpty()) {
			return false;
		}
		if (contents.get(0) instanceof EPackage) {
			return true;
		}
		return false;
	}

	private String getRootNSURI(Resource r) {
		// Precondition: rootIsEPackage(r) returned true. The nsURI may still be null or empty, and
		// callers check for both before using it.
		EPackage ePackage = (EPackage) r.getContents().get(0);
		return ePackage.getNsURI();
	}

	/**
	 * Fills profiles with a mapping from each referenced resource URI to the remote URI under
	 * which that resource is also uploaded as a UML profile; resources that match no rule get no
	 * entry. The rules run in order. URIs already under the schemas prefix map to themselves.
	 * Pathmap URIs with an entry in URIConverter.URI_MAP map to the remote form of their platform
	 * target. All others are decided by their last segment or, for a pathmap URI without segments,
	 * by their authority.
	 */
	private void createProfilesMap(List<Resource> allRefs,
			HashMap<URI, URI> profiles) {

		for (Resource res : allRefs) {
			URI uri = res.getURI();
			String authority = uri.authority();
			String lastSegment = uri.lastSegment();
			boolean pathMapURI = URIUtil.isPathMapURI(uri);
			if (URIUtil.uriStartsWith(uri, "http:///schemas/")) {
				// its a UML-Profile but not one of the standard profiles!!
				profiles.put(uri, uri);
				continue;
			}
			// A pathmap URI without a URI_MAP entry does not stop here; it falls through to the
			// last-segment rules below.
			if (pathMapURI) {
				// this a reference in a .uml file
				URI platformURI = URIConverter.URI_MAP.get(uri);
				if (platformURI != null) {
					URI httpURI = URIUtil.toRemoteURI(platformURI);
					profiles.put(uri, httpURI);
					continue;
				}
			}
			if (lastSegment != null) {
				if (pathMapURI) {
					// Pathmap URIs under the UML_PROFILES authority map to the same file name
					// under the fixed UML schemas location. Other pathmap URIs are mapped only
					// when the file name ends in .profile.uml.
					if ("UML_PROFILES".equals(uri.authority())) {
						// this is a standard uml-profile like
						// Standard.profile.uml
						URI newURI = URI
								.createURI("http://www.eclipse.org/uml2/schemas/"
										+ lastSegment);
						profiles.put(uri, newURI);
					} else if (lastSegment.endsWith(".profile.uml")) {
						URI newURI = URI.createURI("http:///schemas/"
								+ lastSegment);
						profiles.put(uri, newURI);
					}

				} else {
					// For non-pathmap URIs the four built-in profile file names stay unmapped, so
					// only custom profiles get an entry. Example: file:/ws/p/Custom.profile.uml
					// maps to the schemas prefix followed by Custom.profile.uml.
					if (!StringUtil.stringIsInArray(lastSegment,
							new String[] { "Ecore.profile.uml",
									"Standard.profile.uml",
									"StandardL2.profile.uml",
									"StandardL3.profile.uml" })) {
						if (lastSegment.endsWith(".profile.uml")) {
							URI newURI = URI.createURI("http:///schemas/"
									+ lastSegment);
							profiles.put(uri, newURI);
						}

					}
				}
			} else {
				// something like pathmap://NAME.profile.uml/
				if (authority != null) {
					if (pathMapURI) {
						// Here the profile name sits in the authority, so the authority itself
						// becomes the file name under the schemas prefix.
						if (authority.endsWith(".profile.uml")) {
							URI newURI = URI.createURI("http:///schemas/"
									+ authority);
							profiles.put(uri, newURI);
						}
					}
				}
			}
		}
	}

	/**
	 * Works out a {local prefix, remote prefix} pair by dropping trailing segments that uri and
	 * localURI share. For a remote .../proj/models/a.uml and a local /ws/proj/models/a.uml,
	 * proj/models/a.uml is dropped, which leaves the differing prefixes. It stops at the first
	 * segment that differs, and returns null when the two share no trailing segment.
	 */
	private String[] getProjectMap(URI ref, URI uri, URI localURI) {
		String[] ret = new String[2];
		int segmentCount = uri.segmentCount();
		int refSegmentCount = ref.segmentCount();
		int origCount = segmentCount;

		int localSegmentCount = localURI.segmentCount();
		// An empty local URI, which _checkInModel substitutes for a null one, yields no mapping.
		if (localSegmentCount == 0) {
			return null;
		}
		// Trims equal trailing segments from both URIs in step. The loop ends at the first
		// difference or when either URI runs out of segments.
		while (segmentCount > 0 && localSegmentCount > 0) {
			if (uri.segment(segmentCount - 1).equals(
					localURI.segment(localSegmentCount - 1))) {
				uri = uri.trimSegments(1);
				localURI = localURI.trimSegments(1);
			} else {
				break;
			}
			segmentCount--;
			localSegmentCount--;
		}
		// Nothing was trimmed, so the two URIs share no tail and no prefix pair can be formed.
		if (origCount == segmentCount) {
			return null;
		}
		// Compares the remaining local prefix with ref segment by segment. At the first index
		// below the local count where they differ, one more segment is trimmed from the local
		// prefix and the scan stops. In the javadoc example the local prefix /ws agrees with ref
		// at index 0, so nothing more is trimmed.
		for (int i = 0; i < refSegmentCount; i++) {
			if (i < localSegmentCount) {
				if (!localURI.segment(i).equals(ref.segment(i))) {
					localURI = localURI.trimSegments(1);
					break;
				}
			}
		}
		// Index 0 holds the local prefix and index 1 the remote prefix; callers replace the first
		// with the second inside a local URI string.
		ret[0] = localURI.toString();
		ret[1] = uri.toString();
		return ret;
	}

	/**
	 * Translates a referenced URI ref into the remote URI string it is uploaded under, with uri,
	 * the checked-in resource's URI, as the folder fallback. Pathmap, platform plugin and platform
	 * resource URIs swap their prefix for the http scheme, so platform:/resource/p/m.ecore becomes
	 * the http scheme followed by p/m.ecore. File URIs go through the project path map.
	 */
	private String toRemoteURI(URI ref, URI uri) {
		String refURIStr = "";
		if (URIUtil.isPathMapURI(ref)) {
			refURIStr = ref.toString();
			refURIStr = refURIStr.replace("pathmap://", "http://");
		} else if (URIUtil.isFileURI(ref)) {
			refURIStr = local2remoteUri(ref);
		} else if (ref.isPlatformPlugin()) {
			refURIStr = ref.toString();
			refURIStr = refURIStr.replace("platform:/plugin/", "http://");
		} else if (ref.isPlatformResource()) {
			refURIStr = ref.toString();
			refURIStr = refURIStr.replace("platform:/resource/", "http://");
		}
		// local2remoteUri returns null when no project entry matches, and an unmatched scheme
		// leaves the string empty; in both cases the raw URI string is used.
		if (refURIStr == null || refURIStr.equals("")) {
			refURIStr = ref.toString();
		}

		// A result that is still not http is placed next to the checked-in resource if it has some
		// scheme, keeping only its last segment; a string without a scheme just gets the http
		// prefix. Example: file:/ws/p/a.ecore with no project mapping becomes the folder of uri
		// plus a.ecore.
		if (!URIUtil.isHTTPURI(refURIStr)) {
			if (URI.createURI(refURIStr).scheme() != null) {
				refURIStr = uri.trimSegments(1)
						.appendSegment(URI.createURI(refURIStr).lastSegment())
						.toString();
			} else {
				refURIStr = "http://" + refURIStr;
			}
		}
		// If the built URI has no path part, the full ref string is appended after a slash so the
		// target still names the resource.
		if (URI.createURI(refURIStr).path() == null) {
			refURIStr = refURIStr + "/" + ref.toString();
		}
		return refURIStr;
	}

	/**
	 * True only when the info call returns at least one entry of kind FILE; a null list, an empty
	 * list or directory entries alone all give false.
	 */
	private boolean _fileExists(Session session, URI uri, String revision)
			throws RepositoryAuthentificationException,
			InvalidRevisionException, NonExistingResourceException,
			IOException {
		List<RepositoryDirEntry> files = getInfo(session, uri, revision);
		if (files == null) {
			return false;
		}
		for (Iterator<RepositoryDirEntry> iter = files.iterator(); iter.hasNext();) {
			RepositoryDirEntry entry = iter.next();
			if (RepositoryNodeKind.FILE.equals(entry.getKind())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks in resource and every resource it transitively references, each through one of three
	 * branches chosen by its URI. Pathmap resources are serialized under mapped or adjusted remote
	 * URIs. File resources, and resources sharing the local file's name, are uploaded from their
	 * bytes on disk. All others are serialized under their remote URI. Referenced resources
	 * already present remotely as files are skipped, but the checked-in resource is exempt from
	 * that skip.
	 */
	@SuppressWarnings("deprecation")
	private void _checkInModel(Session session, Resource resource,
			URI localResourceUri, Map<?, ?> saveOptions, String logMessage,
			Map<String, Object> options)
			throws RepositoryAuthentificationException,
			NonExistingResourceException, IOException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException {
		// A resource outside any set gets a fresh set, which only serves the reload fallback in
		// saveResourceToDataSource.
		ResourceSet resourceSet = resource.getResourceSet();
		if (resourceSet == null) {
			resourceSet = new ResourceSetImpl();
		}
		// Gives the later lastSegment, isFile and toFileString calls on the local URI a non-null
		// receiver.
		if (localResourceUri == null) {
			localResourceUri = URI.createURI("");
		}
		filesToCheckin = new ArrayList<String>();

		List<Resource> collection = getAllreferencedResourcesInclusiveMetaReferencesTransitive(resource);
		// The traversal moves resources that are referenced again to the end of its list;
		// reversing brings those to the front, so they are uploaded before the resources that
		// refer to them.
		Collections.reverse(collection);
		HashMap<URI, URI> profiles = new HashMap<URI, URI>();

		// The profile map is built from the whole collection before any upload, because the loop
		// below changes resource URIs temporarily.
		createProfilesMap(collection, profiles);

		for (Resource rs : collection) {
			// Each resource gets its own copy of the options. Content-Type survives only for the
			// resource being checked in, so referenced resources are not sent with the caller's
			// content type.
			Map<String, Object> myOptions = createResourceOptionsMap(options,
					rs.getURI(), resource.getURI());
			URI localRes = rs.getURI();

			String fragment = localRes.fragment();
			if (fragment != null) {
				// resources addressed by a fragment URI are skipped
				continue;
			}
			URI resourceURI = resource.getURI();

			// Computed before branching; the skip check below uses it, and the file branch
			// rebuilds it from the project map.
			String refURIStr = toRemoteURI(localRes, resourceURI);
			try {
				// A referenced resource, though never the checked-in one, is skipped when a FILE
				// already exists at its remote URI, so existing dependencies are not overwritten.
				// An InvalidRevisionException from the lookup is rethrown unchecked.
				if (!localRes.equals(resourceURI)
						&& _fileExists(session, URI.createURI(refURIStr),
								"-1")) {
					continue;
				}
			} catch (InvalidRevisionException e) {
				throw new RuntimeException(e);
			}

			// checkInModelWithForce serializes the resource and names the upload after
			// resource.getURI(). Each upload in this branch therefore sets the wanted remote URI
			// on rs first and restores the original URI afterwards.
			if (URIUtil.isPathMapURI(localRes)) {
				if (profiles.containsKey(localRes)) {
					URI origURI = localRes;
					URI newUri = profiles.get(origURI);
					rs.setURI(newUri);
					// A mapped profile is uploaded under its mapped URI only when nothing exists
					// there. The second exists check uses adjustUri's form, while the upload that
					// follows runs with rs carrying its original pathmap URI.
					if (!exists(session, newUri, "-1")) {
						checkInModelWithForce(session, rs, resourceSet,
								saveOptions, logMessage, myOptions);
					}
					rs.setURI(origURI);
					origURI = adjustUri(origURI);
					if (!exists(session, origURI, "-1")) {
						checkInModelWithForce(session, rs, resourceSet,
								saveOptions, logMessage, myOptions);
					}
				} else {
					// A pathmap resource whose root EPackage has an nsURI other than its own URI
					// is also stored under that nsURI. It is then uploaded under its own pathmap
					// URI in either case.
					if (rootIsEPackage(rs)) {
						String rootNSURI = getRootNSURI(rs);
						if (rootNSURI != null && !rootNSURI.isEmpty()
								&& !localRes.toString().equals(rootNSURI)) {
							rs.setURI(URI.createURI(rootNSURI));
							checkInModelWithForce(session, rs, resourceSet,
									saveOptions, logMessage, myOptions);
							rs.setURI(localRes);
						}
					}
					checkInModelWithForce(session, rs, resourceSet, saveOptions,
							logMessage, myOptions);
				}
			} else if (URIUtil.isFileURI(localRes)
					|| (URIUtil.isFileURI(localResourceUri)
							&& (localRes.lastSegment() != null
									&& localResourceUri.lastSegment() != null && (localRes
									.lastSegment()
									.equals(localResourceUri.lastSegment()))))) {
				// Reached for file URIs, or when the local resource URI is a file whose last
				// segment equals this resource's. Referenced resources other than the checked-in
				// one are recorded in filesToCheckin: by their own URI when it is a file URI, else
				// by the local resource URI.
				if (!rs.equals(resource) && localRes.isFile()) {
					filesToCheckin.add(localRes.toString());
				} else if ((!rs.equals(resource) && localResourceUri.isFile())) {
					filesToCheckin.add(localResourceUri.toString());
				}
				// Profiles are uploaded twice from the local file bytes. The first copy goes to
				// the mapped profile URI, only if there is one and it is missing (a local copy of
				// a standard profile has none). The second goes to the project-mapped path, or
				// else to a sibling of the checked-in resource.
				if (URIUtil.isUMLProfileURI(localRes)) {
					// check if custom profile
					URI origURI = localRes;
					// Null for profiles that createProfilesMap left unmapped, such as local copies
					// of the four built-in profile names.
					URI newUri = profiles.get(origURI);

					String fileStr = localRes.toFileString();
					// A non-file URI gives no file string, so the bytes come from the local
					// resource's file instead.
					if (fileStr == null) {
						fileStr = localResourceUri.toFileString();
					}
					File localFile = new File(fileStr);

					FileDataSource fileDataSource = new FileDataSource(
							localFile);
					DataHandler dh = new DataHandler(fileDataSource);
					boolean fileExists;
					try {
						// A missing mapping counts as existing, so no first upload happens.
						fileExists = newUri == null || _fileExists(session, newUri,
								"-1");
					} catch (InvalidRevisionException e) {
						throw new RuntimeException(e);
					}
					if (!fileExists) {
						_checkInFile(session, newUri, "-1", dh,
								logMessage, myOptions);
					}

					if (!URIUtil.isHTTPURI(refURIStr)) {
						// Example: resource URI R/proj/models/main.uml, local URI
						// file:/ws/proj/models/main.uml and profile
						// file:/ws/proj/models/p.profile.uml give the pair file:/ws and R, so the
						// profile goes to R/proj/models/p.profile.uml.
						String[] projectMap = getProjectMap(localRes,
								resource.getURI(), localResourceUri);
						if (projectMap != null
								&& origURI.toString().contains(projectMap[0])) {
							refURIStr = origURI.toString().replace(projectMap[0],
									projectMap[1]);
						} else {
							refURIStr = resource.getURI()
									.trimSegments(1)
									.appendSegment(localRes.lastSegment())
									.toString();
						}
					}
					// Normalizes the string through URIUtil.toRemoteURI before the existence check
					// and the upload.
					refURIStr = URIUtil.toRemoteURI(refURIStr).toString();

					try {
						fileExists = _fileExists(session,
								URI.createURI(refURIStr), "-1");
					} catch (InvalidRevisionException e) {
						throw new RuntimeException(e);
					}
					// Same rule as the earlier skip: an existing copy stops only a referenced
					// profile, while the checked-in resource is uploaded again.
					if (!(localRes.equals(resource.getURI())) && fileExists) {
						continue;
					} else {
						_checkInFile(session, URI.createURI(refURIStr),
								"-1", dh, logMessage, myOptions);
					}
				} else {
					// Non-profile files are mapped the same way and then uploaded from disk
					// without an existence check.
					if (!URIUtil.isHTTPURI(refURIStr)) {
						String[] projectMap = getProjectMap(localRes,
								resource.getURI(), localResourceUri);
						if (projectMap != null
								&& localRes.toString().contains(projectMap[0])) {
							refURIStr = localRes.toString().replace(
									projectMap[0], projectMap[1]);
						} else {
							refURIStr = resource.getURI()
									.trimSegments(1)
									.appendSegment(localRes.lastSegment())
									.toString();
						}
					}

					String fileStr = localRes.toFileString();
					if (fileStr == null) {
						fileStr = localResourceUri.toFileString();
					}
					File localFile = new File(fileStr);

					FileDataSource fileDataSource = new FileDataSource(
							localFile);
					DataHandler dh = new DataHandler(fileDataSource);

					refURIStr = URIUtil.toRemoteURI(refURIStr).toString();
					_checkInFile(session, URI.createURI(refURIStr),
							"-1", dh, logMessage, myOptions);
					// An EPackage root with a distinct nsURI is also uploaded under that nsURI
					// from the same file bytes, when nothing exists there or when this is the
					// checked-in resource.
					if (rootIsEPackage(rs)) {
						String rootNSURI = getRootNSURI(rs);
						if (rootNSURI != null && !rootNSURI.isEmpty()
								&& !localRes.toString().equals(rootNSURI)) {
							boolean fileExists;
							try {
								fileExists = _fileExists(session,
										URI.createURI(rootNSURI), "-1");
							} catch (InvalidRevisionException e) {
								throw new RuntimeException(e);
							}
							if ((localRes.equals(resource.getURI()))
									|| !fileExists) {
								_checkInFile(session, URI.createURI(rootNSURI),
										"-1", dh, logMessage, myOptions);
							}
						}
					}
				}
			} else {
				// Other schemes, such as platform or http URIs, are serialized. An EPackage root
				// with a distinct nsURI is first saved under that nsURI with an MB_SymLink option
				// holding the remote form of its original URI, and the main upload then carries
				// MB_SymLink set to the nsURI. That first upload sends only this option, not the
				// caller's options.
				if (rootIsEPackage(rs)) {
					String rootNSURI = getRootNSURI(rs);
					if (rootNSURI != null && !rootNSURI.isEmpty()
							&& !localRes.toString().equals(rootNSURI)) {
						rs.setURI(URI.createURI(rootNSURI));
						Map<String, Object> newOptions = new HashMap<String, Object>();
						newOptions.put("MB_SymLink",
								URIUtil.toRemoteURI(localRes).toString());
						checkInModelWithForce(session, rs, resourceSet,
								saveOptions, logMessage, newOptions);
						// Leaves rs on its remote URI, so the check below skips its setURI and the
						// restore afterwards puts localRes back.
						rs.setURI(URI.createURI(refURIStr));
						myOptions.put("MB_SymLink", rootNSURI);
					}
				}
				// Switches a non-http URI to the remote form, so the service receives an http
				// target and the exists check in checkInModelWithForce looks at that path.
				if (!URIUtil.isHTTPURI(rs.getURI())) {
					rs.setURI(URI.createURI(refURIStr));
				}
				checkInModelWithForce(session, rs, resourceSet, saveOptions,
						logMessage, myOptions);
				// Restores the caller's URI on the resource after the upload.
				if (!localRes.equals(rs.getURI())) {
					rs.setURI(localRes);
				}
			}
		}
	}

	/**
	 * Copies options into a new mutable map, even when there are none, because the non-file branch
	 * of _checkInModel puts MB_SymLink into the returned map. Content-Type is removed for every
	 * URI except resourceURI.
	 */
	private static Map<String, Object> createResourceOptionsMap(
			Map<String, Object> options, URI uri, URI resourceURI) {
		Map<String, Object> ret = new HashMap<String, Object>();
		if (options == null) {
			return ret;
		}
		for (String key : options.keySet())
			ret.put(key, options.get(key));
		if (!uri.equals(resourceURI)) {
			ret.remove("Content-Type");
		}
		return ret;
	}

	private URI adjustUri(URI origURI) {
		if (origURI.toString().startsWith("pathmap://")) {
			String uriStr = origURI.toString();
			uriStr = uriStr.replace("pathmap://", "http://");
			origURI = URI.createURI(uriStr);
		}
		if (origURI.toString().contains("/UML/")) {// UML -> UML_Folder
			String origURIStr = origURI.toString();
			origURI = URI
					.createURI(origURIStr.replace("/UML/", "/UML_Folder/"));
		}
		return origURI;
	}

	/**
	 * Finds a project entry whose local path equals the resource's folder or one of its ancestors,
	 * and swaps that prefix for the remote path. The value is joined without a separator, so it
	 * needs its own trailing slash: key file:/ws/proj, value R/proj/ and file:/ws/proj/m/a.ecore
	 * give R/proj/m/a.ecore. Returns null when no entry matches; with nested keys, HashMap
	 * iteration order decides which entry wins.
	 */
	private String local2remoteUri(URI localRes) {
		HashMap<String, String> projectMap = getProjectPathMap();

		Set<Map.Entry<String, String>> entrySet = projectMap.entrySet();
		for (Iterator<Map.Entry<String, String>> it = entrySet.iterator(); it
				.hasNext();) {
			// key: local project path, value: remote project path
			Map.Entry<String, String> entry = it.next();
			String localPath = entry.getKey();
			String remotePath = entry.getValue();

			String tmpPath = localRes.trimSegments(1).toString();
			// Walks up one segment at a time until no segments remain, comparing whole URI
			// strings, scheme included.
			while (URI.createURI(tmpPath).segmentsList().size() > 0) {
				if (tmpPath.equals(localPath)) {
					// append remote path
					return localRes.toString().replace(
							localPath + "/", remotePath);
				}
				tmpPath = URI.createURI(tmpPath).trimSegments(1).toString();
			}
		}

		return null;
	}

	@SuppressWarnings("deprecation")
	public void checkInModel(Session session, List<Resource> resources,
			Map<?, ?> saveOptions, String logMessage)
			throws RepositoryAuthentificationException,
			NonExistingResourceException, IOException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException {
		checkInModel(session, resources, saveOptions, logMessage, null);
	}

	@SuppressWarnings("deprecation")
	public void checkInModel(Session session, List<Resource> resources,
			Map<?, ?> saveOptions, String logMessage, Map<String, Object> options)
			throws RepositoryAuthentificationException,
			NonExistingResourceException, IOException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException {
		// Each resource is checked in separately with its own URI as the local URI, so afterwards
		// filesToCheckin only holds what the last resource recorded.
		for (Resource resource : resources) {
			_checkInModel(session, resource, resource.getURI(), saveOptions,
					logMessage, options);
		}
	}

	/**
	 * Worklist traversal that starts from the given resource. A resource that is reached again is
	 * not queued or analyzed a second time. Once analyzed, it is only moved to the end of the
	 * result, so cycles end. Null entries, from objects without a resource, are dropped.
	 */
	private static List<Resource> getAllreferencedResourcesInclusiveMetaReferencesTransitive(
			Resource resource) {
		final List<Resource> toAnalyze = new ArrayList<Resource>();
		toAnalyze.add(resource);

		final List<Resource> alreadyAnalyzed = new ArrayList<Resource>();

		while (!toAnalyze.isEmpty()) {
			// Takes the oldest queued resource, which gives breadth-first order.
			final Resource nextToAnalyze = toAnalyze.iterator().next();
			toAnalyze.remove(nextToAnalyze);
			alreadyAnalyzed.add(nextToAnalyze);

			// The result may contain null, and it contains the resource itself when its objects
			// refer to each other.
			final Collection<Resource> resources = getAllreferencedResourcesInclusiveMetaReferences(nextToAnalyze);
			for (Resource currentResource : resources) {
				boolean notYetAnalyzed = !alreadyAnalyzed
						.contains(currentResource);
				if (notYetAnalyzed
						&& currentResource != null
						&& !toAnalyze.contains(currentResource)) {
					toAnalyze.add(currentResource);

				} else if (!notYetAnalyzed) {
					/*
					 * if for example resource A was already analyzed as it was
					 * referenced by resource B, but resource C directly
					 * reference resource A, resource A should be at the first
					 * position in the list. so move it to the end!
					 */
					alreadyAnalyzed.remove(currentResource);
					alreadyAnalyzed.add(currentResource);
				}
			}
		}
		return alreadyAnalyzed;
	}

	/**
	 * Collects, in first-seen order, the resource of each contained object's EClass and of every
	 * object reached through a non-derived reference. eGet runs with resolve true, so proxies are
	 * resolved, which can load further resources into the set. Targets outside any resource
	 * contribute null.
	 */
	private static Collection<Resource> getAllreferencedResourcesInclusiveMetaReferences(
			Resource resource) {
		final Set<Resource> referencedResources = new LinkedHashSet<Resource>();
		final TreeIterator<EObject> allContents = resource.getAllContents();
		while (allContents.hasNext()) {
			final EObject object = allContents.next();
			final EClass eClass = object.eClass();
			referencedResources.add(eClass.eResource());
			final List<EReference> eAllReferences = eClass.getEAllReferences();
			for (EReference eReference : eAllReferences) {
				Object referenceValue = null;
				boolean resolve = true;
				if (!eReference.isDerived()) {
					referenceValue = object.eGet(eReference,
							resolve);
				}
				if (referenceValue != null) {
					if (referenceValue instanceof Collection) {
						final Collection<?> referenceCollection = (Collection<?>) referenceValue;
						for (Object currentObject : referenceCollection) {
							// The cast relies on reference values holding only EObjects, which is
							// what EReferences carry.
							final EObject referencedObject = (EObject) currentObject;
							referencedResources.add(referencedObject.eResource());
						}
					} else {
						EObject eObject = (EObject) referenceValue;
						referencedResources.add(eObject.eResource());
					}
				}
			}
		}
		return referencedResources;
	}

	/**
	 * Creates a fresh JAX-WS Holder per call because the service takes the session as an in/out
	 * parameter; anything the service writes back stays in that discarded holder.
	 */
	private Holder<Session> createSessionHolder(Session session) {
		return new Holder<Session>(session);
	}

	/**
	 * A null map yields an empty OptionsMap. Otherwise there is one entry per key, with its value
	 * passed through unconverted.
	 */
	private OptionsMap mapToInternalMap(Map<String, ?> options) {
		OptionsMap retMap = new OptionsMap();
		if (options == null) {
			return retMap;
		}
		for (String key : options.keySet()) {
			OptionMapEntry mapEntry = new OptionMapEntry();
			mapEntry.setOptionName(key);
			mapEntry.setOptionValue(options.get(key));
			retMap.getMapEntry().add(mapEntry);
		}
		return retMap;
	}

	/**
	 * Serializes resource and sends it under resource.getURI(): as an update when the service
	 * reports the path as existing, else as a creation.
	 */
	private void checkInModelWithForce(Session session, Resource resource,
			ResourceSet resourceSet, Map<?, ?> saveOptions, String logMessage,
			Map<String, Object> options)
			throws RepositoryAuthentificationException,
			NonExistingResourceException, IOException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException {
		final boolean enableDependencies = this.checkDependencies;
		if (saveOptions == null) {
			// A null saveOptions becomes an empty map before saving.
			saveOptions = Collections.EMPTY_MAP;
		}
		URI resourceURI = resource.getURI();
		if (resourceURI.fileExtension() != null) {
			// For emx and epx files, a copy of the first root is added to a plain XMI resource,
			// and that XMI resource is serialized instead. The original resource keeps its root.
			if (resourceURI.fileExtension().equals("emx")
					|| resourceURI.fileExtension().equals("epx")) {
				final Resource tmpResource = new XMIResourceImpl();
				tmpResource.setURI(resourceURI);
				tmpResource.getContents().add(
						EcoreUtil.copy(resource.getContents().get(0)));
				tmpResource.load(Collections.EMPTY_MAP);
				resource = tmpResource;
			}
		}
		ByteArrayDataSource saveResourceToDataSource = saveResourceToDataSource(
				resource, resourceSet, saveOptions);
		String uri = resource.getURI().toString();

		// The first exists check uses the resource's own URI string.
		Holder<Boolean> existsHolder = new Holder<Boolean>();
		getService().exists(createSessionHolder(session), uri,
				"-1", existsHolder);

		if (!resource.getURI().scheme().equals("http")
				&& !existsHolder.value.booleanValue()) {
			// check for this scheme...
			getService()
					.exists(createSessionHolder(session),
							"http://" + resource.getURI().authority()
									+ resource.getURI().path(), "-1",
							existsHolder);
		}

		final DataHandler dataHandler = new DataHandler(
				saveResourceToDataSource);

		Holder<String> checksum = new Holder<String>();
		// The service fills the checksum holder, but nothing here reads it.
		if (existsHolder.value.booleanValue()) {
			getService()
					.checkInModel(createSessionHolder(session), uri,
							dataHandler, enableDependencies, logMessage,
							mapToInternalMap(options), checksum);
		} else {
			getService().createModelwithContent(
					createSessionHolder(session), dataHandler, uri,
					enableDependencies, logMessage,
					mapToInternalMap(options), checksum);
		}
	}

	/**
	 * Buffers the whole serialized model in memory. If saving fails, the resource is demand-loaded
	 * from its URI through the set and saved again into the emptied buffer. Only that second
	 * failure propagates.
	 */
	private ByteArrayDataSource saveResourceToDataSource(Resource resource,
			ResourceSet resourceSet, Map<?, ?> saveOptions) throws IOException {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			resource.save(byteArrayOutputStream, saveOptions);
		} catch (Exception e) {
			resource = resourceSet.getResource(resource.getURI(), true);
			byteArrayOutputStream.reset();
			resource.save(byteArrayOutputStream, saveOptions);
		}
		final ByteArrayDataSource byteArrayDataSource = new ByteArrayDataSource(
				byteArrayOutputStream.toByteArray(), "application/octet-stream");
		byteArrayOutputStream.close();
		return byteArrayDataSource;
	}

	/**
	 * Rewrites an http URI into a platform URI by replacing the http:/ prefix. The http scheme
	 * followed by p/m.ecore becomes platform:/plugin/p/m.ecore, or platform:/resource/p/m.ecore
	 * for a workspace resource. Any other URI is returned as the same instance, which matters for
	 * the reference comparison in checkoutModelWithDependencies.
	 */
	private static URI toPlatformURI(URI uri, boolean workspaceResource) {
		String uriString = uri.toString();
		if (uriString.startsWith("http://")) {
			if (workspaceResource) {
				return URI.createURI(uriString.replace("http:/",
						"platform:/resource"));
			} else
				return URI.createURI(uriString.replace("http:/",
						"platform:/plugin"));
		} else {
			return uri;
		}
	}

	/**
	 * checks out the resources of the passed model including all dependencies
	 * into the given resource set
	 * 
	 * @see org.welmevex.core.lib.IRepositoryHelper#checkoutModelWithDependencies
	 */
	public void checkoutModelWithDependencies(Session session, 
			Resource resource, String revision, Map<?, ?> loadOptions)
			throws RepositoryAuthentificationException,
			NonExistingResourceException, UnresolvedReferencesException,
			IOException {

		URI modelURI = resource.getURI();
		ResourceSet resourceSet = resource.getResourceSet();

		// A non-empty resource with this URI is already loaded, so nothing is fetched. Empty
		// placeholders do not count.
		if (resourceSetContainsNonEmptyResourceWithURI(resourceSet, modelURI)) {
			Resource resourceWithURI = resourceSet.getResource(modelURI, true);
			if (resourceWithURI != null) {
				// model already in set, so return
				return;
			}
		}

		URI localLookupURI = toPlatformURI(modelURI, false);
		// Compares object references: only when CommonPlugin.resolve yields a different URI
		// instance is the local plugin copy loaded instead of the repository's copy.
		if (localLookupURI != CommonPlugin.resolve(localLookupURI)) {
			Resource localResource = resourceSet.getResource(localLookupURI,
					true);
			if (localResource != null) {
				// model available in local plugin, so return
				return;
			}
		}

		OutgoingReferencesInfo[] dependencies = getOutgoingReferences(session,
				modelURI);

		// Dependencies are checked out depth-first. A dependency is skipped when its URI is in the
		// package registry or the set already holds it, loaded or being checked out. A dependency
		// missing from the repository only produces a warning.
		for (OutgoingReferencesInfo outgoingReference : dependencies) {
			String dependency = outgoingReference.getModelUrl();
			// is dependency already in resourceSet?
			boolean dependencyContainedInResourceSet = resourceSet
					.getPackageRegistry().containsKey(dependency);

			if (!dependencyContainedInResourceSet) {

				URI dependencyURI = URI.createURI(dependency);
				if (resourceSet.getResources().stream()
						.noneMatch(r -> dependencyURI.equals(r.getURI()))) {
					// Existence is checked at revision "-1", not at the requested revision.
					boolean exists = exists(session, dependencyURI,
							"-1");
					if (exists) {
						// createResource adds the empty resource to the set before the recursion,
						// so a cycle that leads back to this URI finds it in the set and stops.
						Resource depResource = resourceSet
								.createResource(dependencyURI);
						checkoutModelWithDependencies(session, depResource, revision, loadOptions);
					} else {
						System.err.println("Warning: Model with URI " + dependencyURI.toString() + " not found in repository. Skipping...");
					}
				}
			}
		}

		// m_1 can be imported by m_2 and m_3 so in order to fulfill
		// dependencies, all models needs to be checkout before setting
		// the resources can be resolved, so check out model here and
		// register the packages now
		checkOutModelWithForce(session, resource, revision, loadOptions);
		// Runs after the load so the package aliases point at the packages just read.
		registerPackages(resource, modelURI);
	}

	/**
	 * Downloads the revision to a temporary file and reloads the resource from it. The resource
	 * must belong to a resource set. If the first load fails for any reason, the WelmeVex package
	 * registry replaces the set's registry and the metamodels for the extension are fetched. The
	 * load is then tried once more. The temporary file is deleted in every case.
	 */
	private void checkOutModelWithForce(Session session, Resource resource,
			String revision, Map<?, ?> loadOptions) throws IOException,
			RepositoryAuthentificationException, UnresolvedReferencesException,
			NonExistingResourceException {
		Holder<DataHandler> dataHandler = new Holder<DataHandler>();
		if (loadOptions == null) {
			// Null load options become an empty map.
			loadOptions = Collections.emptyMap();
		}

		getService().checkOutModelWithRevision(
				createSessionHolder(session), resource.getURI().toString(),
				dataHandler, revision);

		// The service fills the holder, and its data is copied to disk before any parsing.
		DataSource dataSource = dataHandler.value.getDataSource();

		File tmpFile = createTempFile(dataSource);
		if (tmpFile == null) {
			// something wrong with tempfile... skip loading!
			return;
		}
		InputStream inputStream = null;

		try {
			inputStream = new FileInputStream(tmpFile);
			// Drops the current contents before loading the downloaded bytes.
			resource.unload();
			// Needs the resource to belong to a set, because the URI handler is installed on that
			// set's URI converter.
			EList<URIHandler> uriHandlers = resource.getResourceSet()
					.getURIConverter().getURIHandlers();
			final WelmeVexClientURIHandler welmeVexURIHandler = getWelmeVexURIHandler(session);
			// Puts the WelmeVex handler first, because the URI converter uses the first handler
			// that accepts a URI. The list is copied into a new instance of its own class, so that
			// class needs a public no-argument constructor.
			if (!uriHandlers.contains(welmeVexURIHandler)) {
				@SuppressWarnings("deprecation")
				EList<URIHandler> uriHandlersCopy = uriHandlers.getClass()
						.newInstance();
				uriHandlersCopy.addAll(uriHandlers);
				uriHandlers.clear();
				uriHandlers.add(welmeVexURIHandler);
				uriHandlers.addAll(uriHandlersCopy);
			}
			resource.load(inputStream, loadOptions);
		} catch (Exception e) {
			// Every failure of the first attempt lands here, including a failure to install the
			// URI handler.
			final ResourceSet resourceSet = resource.getResourceSet();
			final WelmeVexPackageRegistry welmeVexPackageRegistry = getWelmeVexPackageRegistry();
			welmeVexPackageRegistry.setSession(session);
			welmeVexPackageRegistry.setResourceSet(resourceSet);
			resourceSet.setPackageRegistry(welmeVexPackageRegistry);
			String fileExtension = resource.getURI().fileExtension();
			if (fileExtension != null) {
				// UML-based extensions need the UML metamodels; emx, epx and notation files also
				// need the notation and diagram metamodels.
				if (fileExtension.equals("uml")
						|| fileExtension.equals("emx")
						|| fileExtension.equals("epx")) {
					registerUMLMetaModel(session, resourceSet);
				}
				if (fileExtension.equals("emx") || fileExtension.equals("epx")
						|| fileExtension.equals("notation")) {
					registerIBMNotationMetaModels(session, resourceSet);
					registerNotationDiMetaModels(session, resourceSet);
				}
			}

			if (inputStream != null) {
				inputStream.close();
			}
			// The first stream may already be partly consumed, so a fresh stream is opened on the
			// same temp file.
			inputStream = new FileInputStream(tmpFile);
			resource.unload();
			try {
				resource.load(inputStream, loadOptions);
			} catch (IOException e2) {
				// Only an IOException from the retry is wrapped unchecked; runtime failures pass
				// through unchanged.
				throw new RuntimeException(e2.getMessage(), e2);
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			// Deletion is attempted whatever the outcome of the load.
			tmpFile.delete();
		}
	}

	/**
	 * Copies the data in 1024-byte chunks into a new temp file, which the caller must delete. If
	 * the copy fails, the temp file is deleted here.
	 */
	private File createTempFile(DataSource dataSource) throws IOException {
		File ret = File.createTempFile("temp", ".welmevex");
		try (FileOutputStream fos = new FileOutputStream(ret);
				InputStream is = dataSource.getInputStream()) {
			byte[] buffer = new byte[1024];
			int read = is.read(buffer);
			// Stops when read returns zero or less. With a non-empty buffer, read waits for data
			// or end of stream, so the whole stream is copied.
			while (read > 0) {
				fos.write(buffer, 0, read);
				read = is.read(buffer);
			}
		} catch (IOException e) {
			ret.delete();
			throw e;
		}

		return ret;
	}

	public void checkOutModel(Session session, List<Resource> resources,
			Map<?, ?> loadOptions) throws IOException,
			RepositoryAuthentificationException, UnresolvedReferencesException,
			NonExistingResourceException {
		for (Resource resource : resources) {
			// Every resource is checked out at revision "-1", without any dependency handling.
			checkOutModelWithForce(session, resource, "-1", loadOptions);
		}
	}

	public void checkOutModelWithRevision(Session session,
			List<Resource> resources, String revision, Map<?, ?> loadOptions)
			throws IOException, RepositoryAuthentificationException,
			UnresolvedReferencesException, NonExistingResourceException {
		for (Resource resource : resources) {
			checkOutModelWithForce(session, resource, revision, loadOptions);
		}
	}

	/**
	 * Copies the file content into file in chunks of up to 4096 bytes, replacing what the file
	 * held. Both write branches write exactly the bytes read.
	 */
	public void checkOutFile(Session session, URI uri, String revision, File file)
			throws IOException, RepositoryAuthentificationException,
			NonExistingResourceException {
		Holder<DataHandler> dataHandler = new Holder<DataHandler>();
		getService().checkOutFile(createSessionHolder(session),
				uri.toString(), revision, dataHandler);
		try (InputStream is = dataHandler.value.getDataSource()
				.getInputStream();
				FileOutputStream itemOut = new FileOutputStream(file)) {
			byte[] buf = new byte[4096]; // TODO read this value from preferences!
			int count = 0;
			while ((count = is.read(buf)) != -1) {
				if (count < buf.length) {
					itemOut.write(buf, 0, count);
				} else {
					itemOut.write(buf);
				}
			}
		}
	}

	private DataHandler checkOutFileAsDataHandler(Session session, URI uri,
			String revision) throws RepositoryAuthentificationException,
			NonExistingResourceException {
		Holder<DataHandler> dataHandler = new Holder<DataHandler>();
		getService().checkOutFile(createSessionHolder(session),
				uri.toString(), revision, dataHandler);
		// May be null if the service leaves the holder empty; both public callers check for that.
		return dataHandler.value;
	}

	/**
	 * The caller owns the returned stream and must close it; null when no handler came back.
	 */
	public InputStream checkOutFile(Session session, URI uri, String revision)
			throws IOException, RepositoryAuthentificationException,
			NonExistingResourceException {
		DataHandler dataHandler = checkOutFileAsDataHandler(session, uri, revision);
		if (dataHandler != null) {
			return dataHandler.getDataSource().getInputStream();
		}
		return null;
	}

	public IWelmeVexDataSource checkOutFileAsDataSource(Session session, URI uri,
			String revision) throws IOException,
			RepositoryAuthentificationException, NonExistingResourceException {
		DataHandler dataHandler = checkOutFileAsDataHandler(session, uri, revision);
		if (dataHandler != null) {
			return new DefaultWelmeVexDataSource(uri, dataHandler.getDataSource());
		} else {
			return null;
		}
	}

	public void setEnableDependencies(boolean enableDependencies) {
		this.checkDependencies = enableDependencies;
	}

	public void setModelExtensions(String[] modelExtensions) {
		this.modelExtensions = modelExtensions;
	}

	/**
	 * Checks in the file content, creating the file in the repository if it
	 * does not exist yet.
	 * 
	 * @param session
	 *            The session.
	 * @param uri
	 *            The path of the resource in the repository.
	 * @param revision
	 *            The revision
	 * @param dh
	 *            input stream which containts the data as DataHandler.
	 * @param logMessage
	 * @throws RepositoryAuthentificationException
	 *             The user is not authenticated or permission is denied.
	 */
	private void _checkInFile(Session session, URI uri, String revision,
			DataHandler dh, String logMessage, Map<String, Object> options)
			throws NonExistingResourceException,
			RepositoryAuthentificationException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException {
		// Chooses among four service calls. Existing paths are updated and missing ones created.
		// With checkDependencies on and an extension listed in modelExtensions, the model variants
		// are used instead of the file variants. Example: with "*.uml" listed and dependencies on,
		// a missing a.uml goes to createModelwithContent, while a missing a.txt goes to
		// createFile.
		Holder<Boolean> existsHolder = new Holder<Boolean>();
		getService().exists(createSessionHolder(session),
				uri.toString(), revision, existsHolder);
		Holder<String> checksum = new Holder<String>();
		String fileExtension = uri.fileExtension();
		if (existsHolder.value.booleanValue()) {
			if (checkDependencies && isExtensionForDependenciesSupport(fileExtension)) {
				getService().checkInModel(createSessionHolder(session), uri.toString(), dh,
						this.checkDependencies, logMessage, mapToInternalMap(options),
						checksum);

			} else {
				getService().checkInFile(createSessionHolder(session),
						uri.toString(), dh, logMessage, mapToInternalMap(options), checksum);
			}
		} else {
			if (checkDependencies && isExtensionForDependenciesSupport(fileExtension)) {
				getService().createModelwithContent(createSessionHolder(session), dh,
						uri.toString(), this.checkDependencies, logMessage,
						mapToInternalMap(options), checksum);
			} else {
				getService().createFile(createSessionHolder(session), uri.toString(), dh,
						logMessage, mapToInternalMap(options), checksum);				
			}
		}
	}

	private boolean isExtensionForDependenciesSupport(String fileExtension) {
		// Strips a leading "*." or "." before comparing, so "*.ecore", ".ecore" and "ecore" all
		// match the extension ecore. A null extension never matches.
		for (String extension : modelExtensions) {
			String plainExtension = extension;
			if (extension.startsWith("*.")) {
				plainExtension = extension.substring(2);
			} else if (extension.startsWith(".")) {
				plainExtension = extension.substring(1);
			}
			if (plainExtension.equals(fileExtension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes replacing of model-files possible!!
	 * 
	 */
	public void checkInFile(Session session, URI uri, File file,
			String logMessage) throws IOException,
			NonExistingResourceException,
			RepositoryAuthentificationException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException {
		checkInFile(session, uri, file, logMessage, null);
	}

	public void checkInFile(Session session, URI uri, File file,
			String logMessage, Map<String, Object> options) throws IOException,
			NonExistingResourceException,
			RepositoryAuthentificationException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException {
		// The file is read through a FileDataSource only when the service consumes the handler,
		// and the upload targets revision "-1".
		final FileDataSource fileDataSource = new FileDataSource(file);
		DataHandler dh = new DataHandler(fileDataSource);
		_checkInFile(session, uri, "-1", dh, logMessage, options);
	}

	public void checkInFile(Session session, IWelmeVexDataSource dataSource,
			String logMessage) throws IOException,
			RepositoryAuthentificationException,
			NonExistingResourceException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException {
		checkInFile(session, dataSource, logMessage, null);
	}

	public void checkInFile(Session session, IWelmeVexDataSource dataSource,
			String logMessage, Map<String, Object> options) throws IOException,
			RepositoryAuthentificationException,
			NonExistingResourceException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException {
		// The data source supplies both the target URI and the bytes.
		URI uri = dataSource.getUri();
		DataHandler dh = new DataHandler(dataSource);
		_checkInFile(session, uri, "-1", dh, logMessage, options);
	}

	public RepositoryDirEntry getRoot(Session session)
			throws NonExistingResourceException, IOException,
			RepositoryAuthentificationException, InvalidRevisionException {
		Holder<List<RepositoryDirEntry>> entries = new Holder<List<RepositoryDirEntry>>();
		Holder<RepositoryDirEntry> entry = new Holder<RepositoryDirEntry>();
		// Lists the repository root, given as the bare http scheme string, and returns the
		// directory entry itself rather than its children.
		getService().getDir(createSessionHolder(session), "http://",
				"-1", true, entries, entry);
		return entry.value;
	}

	public RepositoryDirEntry[] getDirEntries(Session session, URI uri, String revision)
			throws IOException, RepositoryAuthentificationException,
			InvalidRevisionException, NonExistingResourceException {
		Holder<List<RepositoryDirEntry>> entries = new Holder<List<RepositoryDirEntry>>();
		Holder<RepositoryDirEntry> entry = new Holder<RepositoryDirEntry>();
		getService().getDir(createSessionHolder(session), uri.toString(),
				revision, true, entries, entry);
		// A null listing becomes an empty array.
		if (entries.value != null) {
			return entries.value.toArray(new RepositoryDirEntry[entries.value
					.size()]);
		}
		return new RepositoryDirEntry[0];
	}

	public RepositoryDirEntry[] getDirEntries(Session session, URI uri,
			String revision, String[] excludeFilters) throws IOException,
			RepositoryAuthentificationException, InvalidRevisionException,
			NonExistingResourceException {
		// Drops each entry whose URI contains a match for any exclude pattern. find matches
		// anywhere, so \.bak$ removes names ending in .bak. Patterns are compiled again for every
		// entry, and an empty filter array keeps everything.
		RepositoryDirEntry[] entries = getDirEntries(session, uri,
				revision);
		List<RepositoryDirEntry> entriesToReturn = new ArrayList<RepositoryDirEntry>();
		for (RepositoryDirEntry entry : entries) {
			boolean match = false;
			for (String pattern : excludeFilters) {
				Pattern regex = Pattern.compile(pattern);
				Matcher matcher = regex.matcher(entry.getUri());
				if (matcher.find()) {
					match = true;
					break;
				}
			}
			if (!match) {
				entriesToReturn.add(entry);
			}
		}
		return entriesToReturn
				.toArray(new RepositoryDirEntry[entriesToReturn.size()]);
	}

	public List<RepositoryDirEntry> getInfo(Session session, URI uri,
			String revision) throws IOException,
			RepositoryAuthentificationException, InvalidRevisionException,
			NonExistingResourceException {
		Holder<List<RepositoryDirEntry>> entry = new Holder<List<RepositoryDirEntry>>();
		getService().info(createSessionHolder(session), uri.toString(),
				revision, entry);
		// May be null, which _fileExists treats as not existing.
		return entry.value;

	}

	public boolean exists(Session session, URI uri, String revision)
			throws RepositoryAuthentificationException,
			NonExistingResourceException {
		Holder<Boolean> existsHolder = new Holder<Boolean>();
		getService().exists(createSessionHolder(session), uri.toString(),
				revision, existsHolder);
		return existsHolder.value.booleanValue();
	}

	public List<RepositoryNodeKind> checkPath(Session session, URI uri,
			String revision) throws RepositoryAuthentificationException,
			NonExistingResourceException {
		Holder<List<RepositoryNodeKind>> nodeKindHolder = new Holder<List<RepositoryNodeKind>>();
		getService().checkPath(createSessionHolder(session), uri.toString(),
				revision, nodeKindHolder);
		// A null answer becomes an empty list.
		if (nodeKindHolder.value == null) {
			nodeKindHolder.value = new ArrayList<RepositoryNodeKind>();
		}
		return nodeKindHolder.value;
	}

	public String delete(Session session, URI uri, String logMessage)
			throws RepositoryAuthentificationException, LockedException,
			NonExistingResourceException {
		Holder<String> resultHolder = new Holder<String>();
		// Deletion is issued at revision "-1", and the service's result string is returned.
		getService().delete(createSessionHolder(session), uri.toString(),
				logMessage, "-1", resultHolder);
		return resultHolder.value;
	}

	/**
	 * Converts a Date to an XMLGregorianCalendar in the default time zone. On a factory
	 * configuration error the stack trace is printed and null is returned, which callers pass on
	 * to the service.
	 */
	private static XMLGregorianCalendar getXMLGregorianCalendar(Date date) {
		DatatypeFactory df;
		try {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(date.getTime());
			df = DatatypeFactory.newInstance();

			return df.newXMLGregorianCalendar(gc);
		} catch (DatatypeConfigurationException e) {
			e.printStackTrace();
		}
		return null;

	}

	public boolean lock(Session session, URI originalURI)
			throws InvalidValueException,
			RepositoryAuthentificationException,
			NonExistingResourceException, RepositoryRuntimeException,
			LockedException {

		// Passes the current time as the lock's expiration date. Unlike the Holder-based calls,
		// lock and the calls below hand the session to the service directly.
		XMLGregorianCalendar expirationDate = getXMLGregorianCalendar(new Date(
				System.currentTimeMillis()));

		return getService().lock(session,
				originalURI.toString(), expirationDate);
	}

	public boolean unlock(Session session, URI uri)
			throws RepositoryAuthentificationException, LockedException,
			NonExistingResourceException {
		return getService().unlock(session,
				uri.toString());
	}

	public boolean control(Session session, URI destFileUri, String gitRoot,
			String message) throws RepositoryAuthentificationException,
			LockedException, NonExistingResourceException {
		return getService().control(
				session, destFileUri.toString(), gitRoot, message);
	}

	public boolean uncontrol(Session session, URI destFileUri,
			String message) throws RepositoryAuthentificationException,
			LockedException, NonExistingResourceException {
		return getService().uncontrol(session,
				destFileUri.toString(), message);
	}

	public LockInfo[] getLocks(Session session, String colPaths)
			throws RepositoryAuthentificationException, LockedException,
			NonExistingResourceException {
		// A null list from the service becomes an empty array.
		List<LockInfo> lockInfoList = getService().getLocks(session, colPaths);
		if (lockInfoList == null) {
			return new LockInfo[0];
		} else {
			return lockInfoList.toArray(new LockInfo[lockInfoList.size()]);
		}
	}

	public DependenciesInfo getDependencies(Session session, URI uri, 
			boolean incomingRef, boolean outgoingRef)
			throws RepositoryAuthentificationException,
			NonExistingResourceException {
		// The two flags select which directions of references the service fills in.
		return getService().getDependencies(session, uri.toString(),
				incomingRef, outgoingRef);
	}

	public IncomingReferencesInfo[] getIncomingReferences(Session session,
			URI uri) throws RepositoryAuthentificationException,
			NonExistingResourceException {
		// Asks for incoming references only; a null list gives an empty array.
		DependenciesInfo depInfo = getDependencies(session, uri,
				true, false);
		List<IncomingReferencesInfo> serviceIncomingReferencesInfos = depInfo
				.getIncomingReferencesInfos();
		if (serviceIncomingReferencesInfos != null) {
			return serviceIncomingReferencesInfos
					.toArray(new IncomingReferencesInfo[serviceIncomingReferencesInfos
							.size()]);
		}
		return new IncomingReferencesInfo[0];
	}

	public OutgoingReferencesInfo[] getOutgoingReferences(Session session, URI uri) throws RepositoryAuthentificationException,
			NonExistingResourceException {
		// Asks for outgoing references only; a null list gives an empty array, which ends the
		// recursion in checkoutModelWithDependencies.
		DependenciesInfo depInfo = getDependencies(session, uri,
				false, true);
		List<OutgoingReferencesInfo> serviceOutgoingReferencesInfos = depInfo
				.getOutgoingReferencesInfos();
		if (serviceOutgoingReferencesInfos != null) {
			return serviceOutgoingReferencesInfos
					.toArray(new OutgoingReferencesInfo[serviceOutgoingReferencesInfos
							.size()]);
		}
		return new OutgoingReferencesInfo[0];
	}

	public DependenciesInfo getDependencies(Session session, URI uri) throws RepositoryAuthentificationException,
			NonExistingResourceException {
		return getDependencies(session, uri, true, true);
	}

	public URI getResourceUri(URI ref) {
		// Strips any fragment, so an object URI maps to the URI of the resource holding it.
		return ref.trimFragment();
	}

	public String createDir(Session session, URI dirUri, String logMessage)
			throws RepositoryAuthentificationException {
		return createDir(session, dirUri, logMessage, null);
	}

	public String createDir(Session session, URI dirUri, String logMessage, Map<String, Object> options)
			throws RepositoryAuthentificationException {
		// Returns the checksum the service writes into the holder; null options become an empty
		// map.
		Holder<String> checksumHolder = new Holder<String>();
		getService().createDir(createSessionHolder(session), dirUri.toString(),
				logMessage, mapToInternalMap(options), checksumHolder);
		return checksumHolder.value;
	}

	private void internalCopyMove(Session session,
			String[] srcPaths, String destPath, String message, boolean delete)
			throws RepositoryAuthentificationException,
			NonExistingResourceException {
		// Copies the array into a list for the service call. The delete flag turns the copy into a
		// move, and the flag after it is always false.
		List<String> srcPathArray = new ArrayList<String>();
		for (String string : srcPaths) {
			srcPathArray.add(string);
		}
		getService().copy(session, srcPathArray, destPath,
				delete, false, message);
	}

	public void move(Session session, String[] srcPaths,
			String destPath, String message)
			throws RepositoryAuthentificationException,
			NonExistingResourceException {
		internalCopyMove(session, srcPaths, destPath, message, true);
	}

	public boolean copy(Session session, String[] srcPaths,
			String destPath, String message)
			throws RepositoryAuthentificationException,
			NonExistingResourceException {
		internalCopyMove(session, srcPaths, destPath, message, false);
		// Returns true whenever the service call returns; failures arrive as exceptions.
		return true;
	}

	public RepositoryLogEntry[] getLogEntries(Session session,
			String[] targetPaths, String startRevision, String endRevision,
			boolean changedPath, boolean strictNode, long limit,
			boolean includeMergedRevisions, String[] revProps)
			throws RepositoryAuthentificationException {

		// Both arrays are wrapped as lists, and a null result becomes an empty array.
		List<RepositoryLogEntry> logEntries = getService().getLogEntries(
				session, Arrays.asList(targetPaths), startRevision,
				endRevision, changedPath, strictNode, limit,
				includeMergedRevisions, Arrays.asList(revProps));
		if (logEntries != null) {
			return logEntries.toArray(new RepositoryLogEntry[logEntries.size()]);
		} else {
			return new RepositoryLogEntry[0];
		}
	}

	public boolean commitChangeModel(Session session, String id, URI uri,
			String content) throws IOException, InvalidValueException,
			RepositoryAuthentificationException {

		Holder<Session> sessionHolder = createSessionHolder(session);
		Holder<Boolean> merged = new Holder<Boolean>();
		// String.getBytes() encodes the content with the platform default charset.
		ByteArrayDataSource dataSource = new ByteArrayDataSource(
				new ByteArrayInputStream(content.getBytes()),
				"application/octet-stream");
		DataHandler dataHandler = new DataHandler(dataSource);
		getService().commitChangeModel(sessionHolder, id,
				uri.toString(), dataHandler, merged);
		// Returns the merged flag reported by the service.
		return merged.value.booleanValue();

	}

	public List<Resource> getReferencingResources(Session session, URI referencedObjectUri,
			URI referencingTypeUri) throws RepositoryAuthentificationException,
			NonExistingResourceException, IOException,
			UnresolvedReferencesException {
		// Keeps only incoming references whose type URI string equals referencingTypeUri; with a
		// null type nothing matches and the list stays empty. Each match is loaded at revision
		// "-1" into its own new resource set, so several references from one resource yield
		// several separate copies.
		List<Resource> resources = new ArrayList<Resource>();
		IncomingReferencesInfo[] incomingReferencesInfos = getIncomingReferences(session,
				URI.createURI(referencedObjectUri.toString()));
		for (IncomingReferencesInfo incomingReferencesInfo : incomingReferencesInfos) {
			ResourceSet resourceSet = new ResourceSetImpl();
			String objectTypeUri = incomingReferencesInfo.getObjectTypeUri();
			if (referencingTypeUri != null
					&& objectTypeUri.equals(referencingTypeUri.toString())) {
				String referencingObjectUri = incomingReferencesInfo
						.getReferencingObjectUri();
				URI resourceUri = URI.createURI(referencingObjectUri)
						.trimFragment();
				if (exists(session, resourceUri, "-1")) {
					Resource resource = resourceSet.createResource(resourceUri);
					checkOutModel(session, resource, Collections.EMPTY_MAP);
					resources.add(resource);
				}
			}
		}
		return resources;
	}

	/**
	 * This operation commits a number of changes made on the client to the
	 * repository under one revision.
	 * 
	 * @param createFileMap
	 *            entries for files to create
	 * @param checkInFileMap
	 *            entries for files whose content is updated
	 * @param commitNote
	 *            the note for the commit
	 */
	public void commit(Session session, List<PathFileContentMapEntry> createFileMap,
			List<PathFileContentMapEntry> checkInFileMap, List<String> folderPaths,
			List<String> deletionPaths, String commitNote)
			throws RepositoryRuntimeException, InvalidValueException,
			RepositoryAuthentificationException, LockedException {
		Holder<Session> sessionHolder = createSessionHolder(session);
		Holder<String> commitHolder = new Holder<String>();
		// The commit result placed in commitHolder is not returned.
		getService().commit(sessionHolder, createFileMap, checkInFileMap,
				folderPaths, deletionPaths, commitNote, commitHolder);

	}

	/**
	 * For each of the two UML metamodel URIs, the resource is created in the set up front. It is
	 * fetched and registered only when the helper's registry lacks the URI and the repository has
	 * it, and its root package gets a DynamicEFactoryImpl before registration.
	 */
	private void registerUMLMetaModel(Session session, ResourceSet resourceSet)
			throws RepositoryAuthentificationException,
			UnresolvedReferencesException, NonExistingResourceException,
			IOException {
		final Resource uml300MetaModelResource = resourceSet
				.createResource(URI.createURI("http://www.eclipse.org/uml2/3.0.0/UML"));
		final Resource uml210MetaModelResource = resourceSet
				.createResource(URI.createURI("http://www.eclipse.org/uml2/2.1.0/UML"));

		if (!getWelmeVexPackageRegistry()
				.containsKey("http://www.eclipse.org/uml2/3.0.0/UML")
				&& exists(session, URI.createURI("http://www.eclipse.org/uml2/3.0.0/UML"),
						"-1")) {
			checkOutModel(session, uml300MetaModelResource,
					Collections.emptyMap());
			EPackage umlEPackage300 = (EPackage) uml300MetaModelResource
					.getContents().get(0);
			umlEPackage300.setEFactoryInstance(new DynamicEFactoryImpl());
			registerUMLPackage(umlEPackage300, resourceSet);
		}

		if (!getWelmeVexPackageRegistry()
				.containsKey("http://www.eclipse.org/uml2/2.1.0/UML")
				&& exists(session, URI.createURI("http://www.eclipse.org/uml2/2.1.0/UML"),
						"-1")) {
			checkOutModel(session, uml210MetaModelResource,
					Collections.emptyMap());
			EPackage umlEPackage210 = (EPackage) uml210MetaModelResource
					.getContents().get(0);
			umlEPackage210.setEFactoryInstance(new DynamicEFactoryImpl());
			registerUMLPackage(umlEPackage210, resourceSet);
		}

	}

	/**
	 * Registers the package in the process-wide EPackage registry and in the helper's registry,
	 * then walks its subpackages. The packages list keeps a package from being walked twice, but
	 * the two puts repeat on every call.
	 */
	private void registerUMLPackage(EPackage umlEPackage, ResourceSet resourceSet) {
		EPackage.Registry.INSTANCE.put(umlEPackage.getNsURI(), umlEPackage);
		getWelmeVexPackageRegistry().put(umlEPackage.getNsURI(), umlEPackage);
		if (!packages.contains(umlEPackage)) {
			packages.add(umlEPackage);
			for (int p = 0; p < umlEPackage.getESubpackages().size(); p++) {
				EPackage subpackage = umlEPackage.getESubpackages().get(p);
				registerUMLPackage(subpackage, resourceSet);
			}
		}
	}

	/**
	 * Same pattern as registerUMLMetaModel, applied to the notation and sash diagram metamodel
	 * URIs.
	 */
	private void registerNotationDiMetaModels(Session session,
			ResourceSet resourceSet) throws IOException,
			RepositoryAuthentificationException,
			UnresolvedReferencesException, NonExistingResourceException {
		final Resource notationResource = resourceSet
				.createResource(URI.createURI("http://www.eclipse.org/gmf/runtime/1.0.2/notation"));
		final Resource diResource = resourceSet
				.createResource(URI.createURI("http://www.eclipse.org/papyrus/0.7.0/sashdi"));

		if (!getWelmeVexPackageRegistry()
				.containsKey("http://www.eclipse.org/gmf/runtime/1.0.2/notation")
				&& exists(session, URI.createURI("http://www.eclipse.org/gmf/runtime/1.0.2/notation"),
						"-1")) {
			checkOutModel(session, notationResource, Collections.emptyMap());
			EPackage notationPackage = (EPackage) notationResource.getContents()
					.get(0);
			notationPackage.setEFactoryInstance(new DynamicEFactoryImpl());
			registerUMLPackage(notationPackage, resourceSet);
		}

		if (!getWelmeVexPackageRegistry().containsKey("http://www.eclipse.org/papyrus/0.7.0/sashdi")
				&& exists(session, URI.createURI("http://www.eclipse.org/papyrus/0.7.0/sashdi"),
						"-1")) {
			checkOutModel(session, diResource, Collections.emptyMap());
			EPackage diPackage = (EPackage) diResource.getContents().get(0);
			diPackage.setEFactoryInstance(new DynamicEFactoryImpl());
			registerUMLPackage(diPackage, resourceSet);
		}
	}

	/**
	 * Same pattern again, for the two notation metamodel URIs that emx and epx files need.
	 */
	private void registerIBMNotationMetaModels(Session session,
			ResourceSet resourceSet)
			throws RepositoryAuthentificationException,
			NonExistingResourceException, IOException,
			UnresolvedReferencesException {

		final Resource notationResource = resourceSet
				.createResource(URI.createURI("http://www.ibm.com/xtools/1.5.3/Umlnotation"));
		final Resource rmpnotationResource = resourceSet
				.createResource(URI.createURI("http://www.ibm.com/xtools/1.0.0/rmpnotation"));

		if (!getWelmeVexPackageRegistry().containsKey(
				"http://www.ibm.com/xtools/1.5.3/Umlnotation")
				&& exists(session,
						URI.createURI("http://www.ibm.com/xtools/1.5.3/Umlnotation"),
						"-1")) {
			checkOutModel(session, notationResource, Collections.emptyMap());
			EPackage notationPackage = (EPackage) notationResource.getContents()
					.get(0);
			notationPackage.setEFactoryInstance(new DynamicEFactoryImpl());
			registerUMLPackage(notationPackage, resourceSet);
		}

		if (!getWelmeVexPackageRegistry().containsKey(
				"http://www.ibm.com/xtools/1.0.0/rmpnotation")
				&& exists(session,
						URI.createURI("http://www.ibm.com/xtools/1.0.0/rmpnotation"),
						"-1")) {
			checkOutModel(session, rmpnotationResource, Collections.emptyMap());
			EPackage notationPackage = (EPackage) rmpnotationResource
					.getContents().get(0);
			notationPackage.setEFactoryInstance(new DynamicEFactoryImpl());
			registerUMLPackage(notationPackage, resourceSet);
		}
	}

	/**
	 * Returns the elapsed milliseconds. WSDL_REQUEST fetches the repository location with "?wsdl"
	 * appended, and SERVICE_REQUEST asks for the service status. Any failure becomes a
	 * WelmeVexServiceException.
	 */
	public long ping(PingType type, Session session) throws WelmeVexException {

		// The measured time spans the whole request, connection setup included.
		long time = System.currentTimeMillis();
		switch (type) {
		case WSDL_REQUEST: {
			String repoLocation = getRepositoryLocation();
			if (repoLocation == null) {
				throw new WelmeVexServiceException(
						"Option for WelmeVex repository location is not set.");
			}
			try {
				URL url = new URL(repoLocation + "?wsdl");
				URLConnection urlConnection = url.openConnection();
				InputStream inputStream = urlConnection.getInputStream();
				inputStream.close();
			} catch (Exception e) {
				throw new WelmeVexServiceException(e);
			}
			break;
		}
		case SERVICE_REQUEST: {
			try {
				Status status = WelmeVexCoreLib.getServicesHelper().getStatus(
						session, false);
				// A status without a startup date fails here, and the catch turns that into a
				// service exception.
				System.out.println(status.getStartupDate().toString());
			} catch (Exception e) {
				throw new WelmeVexServiceException(e);
			}
			break;
		}
		}

		return System.currentTimeMillis() - time;
	}

	public ExtendedRepositoryLogEntry getExtendedLogEntry(Session session, String refObjectUri,
			Long date) throws RepositoryRuntimeException,
			RepositoryAuthentificationException, InvalidValueException,
			ConstraintViolationException {
		XMLGregorianCalendar xmlCalendar = null;
		// A null date sends a null calendar to the service.
		if (date != null) {
			xmlCalendar = getXMLGregorianCalendar(new Date(date.longValue()));

		}
		return getService()
				.getExtendedLogEntry(session, refObjectUri, xmlCalendar);
	}

	/**
	 * Prefers the package already registered under pkg's nsURI, so every alias points to one
	 * instance. The alias goes into both the set's registry and the process-wide registry.
	 */
	private static void registerPackage(ResourceSet rs, EPackage pkg, String pkgURI) {
		EPackage pkgWithOrigURI = rs.getPackageRegistry().getEPackage(
				pkg.getNsURI());
		EPackage pkgToRegister = null;
		if (pkgWithOrigURI == null)
			pkgToRegister = pkg;
		else
			pkgToRegister = pkgWithOrigURI;

		rs.getPackageRegistry().put(pkgURI, pkgToRegister);
		EPackage.Registry.INSTANCE.put(pkgURI, pkgToRegister);
	}

	/**
	 * Finds every EPackage in the resource, nested ones included, and gives each a
	 * DynamicEFactoryImpl. It registers each under its nsURI, the model URI and the platform
	 * plugin form of the model URI, and each alias only if that key is free. Example: a model URI
	 * made of the http scheme followed by p/m.ecore also yields platform:/plugin/p/m.ecore. With
	 * several packages, the model URI aliases go to whichever package the HashSet yields first,
	 * and that order is unspecified.
	 */
	private static void registerPackages(Resource r, URI mUri) {
		ResourceSet rs = r.getResourceSet();
		Set<EPackage> packages = new HashSet<EPackage>();
		TreeIterator<EObject> objts = r.getAllContents();
		while (objts.hasNext()) {
			EObject obj = objts.next();
			if (obj instanceof EPackage)
				packages.add((EPackage) obj);
		}

		for (EPackage pkg : packages) {
			pkg.setEFactoryInstance(new DynamicEFactoryImpl());
			if (!rs.getPackageRegistry().containsKey(pkg.getNsURI())) {
				registerPackage(rs, pkg, pkg.getNsURI());
			}
			if (!rs.getPackageRegistry().containsKey(mUri.toString()))
				registerPackage(rs, pkg, mUri.toString());

			String pfURI = toPlatformURI(mUri, false).toString();

			if (!rs.getPackageRegistry().containsKey(pfURI)) {
				registerPackage(rs, pkg, pfURI);
			}
		}
	}

	/**
	 * Only a non-empty resource counts, so empty placeholders made by createResource are still
	 * checked out.
	 */
	private static boolean resourceSetContainsNonEmptyResourceWithURI(
			ResourceSet resourceSet, URI uri) {
		for (Resource resource : resourceSet.getResources()) {
			if (resource.getURI().equals(uri)) {
				if (!resource.getContents().isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}
}
