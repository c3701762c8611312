/*
 * Declares the repository client: overloaded check-in and check-out of EMF resources, single files
 * and data sources, plus browsing, existence and kind checks. It also covers delete, move, copy,
 * locks, control and uncontrol, dependency queries, log queries, a batch commit and a ping. Most
 * calls take the caller's Session as the first argument. Settings such as setEnableDependencies
 * and setModelExtensions are made on the helper before the calls that follow, as Example does.
 * Revisions travel as strings, such as "0" and "-1" in Example, and failures come back as the
 * checked exceptions each method declares.
 */
package org.welmevex.core.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.welmevex.core.lib.configuration.WelmeVexException;
import org.welmevex.core.lib.types.IWelmeVexDataSource;
import org.welmevex.dosgi.repository.descriptor.ConstraintViolationException;
import org.welmevex.dosgi.repository.descriptor.DependenciesInfo;
import org.welmevex.dosgi.repository.descriptor.ExtendedRepositoryLogEntry;
import org.welmevex.dosgi.repository.descriptor.IncomingReferencesInfo;
import org.welmevex.dosgi.repository.descriptor.InvalidRevisionException;
import org.welmevex.dosgi.repository.descriptor.InvalidValueException;
import org.welmevex.dosgi.repository.descriptor.LockInfo;
import org.welmevex.dosgi.repository.descriptor.LockedException;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.OutgoingReferencesInfo;
import org.welmevex.dosgi.repository.descriptor.PathFileContentMapEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.RepositoryDirEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryLogEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryNodeKind;
import org.welmevex.dosgi.repository.descriptor.RepositoryRuntimeException;
import org.welmevex.dosgi.repository.descriptor.Session;
import org.welmevex.dosgi.repository.descriptor.UnresolvedReferencesException;

/**
 * The client of the WelmeVex model repository: models and files in and out with their
 * dependencies, browsing, locks, history and dependencies. WelmeVexCoreLib hands out the one in
 * use.
 */
public interface IRepositoryHelper {

	/**
	 * The kinds of request that {@link #ping(PingType, Session)} can time.
	 */
	enum PingType {
		/**
		 * The two values that ping accepts as its first argument.
		 */
		WSDL_REQUEST, SERVICE_REQUEST
	}

	/**
	 * True when the repository may only be reached through its secure location.
	 */
	boolean forcesSecureConnection();

	/**
	 * Takes a String-to-String map of local project paths; getProjectPathMap is its getter.
	 */
	void setProjectPathMap(HashMap<String, String> localProjectPaths);

	HashMap<String, String> getProjectPathMap();

	List<String> getFilesToCheckin();

	/**
	 * Unlike most calls it takes a user id and password instead of a Session, and it answers with
	 * a String.
	 */
	String authenticate(String userId, String password)
			throws RepositoryRuntimeException, InvalidValueException;

	/**
	 * The single-resource overloads differ only in an optional local file URI and an optional
	 * String-keyed options map; Example passes null for saveOptions.
	 */
	void checkInModel(Session session, Resource resource,
			Map<?, ?> saveOptions, String logMessage)
			throws RepositoryAuthentificationException,
			NonExistingResourceException, IOException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException;

	/**
	 * The form above plus a String-keyed options map.
	 */
	void checkInModel(Session session, Resource resource,
			Map<?, ?> saveOptions, String logMessage, Map<String, Object> options)
			throws RepositoryAuthentificationException,
			NonExistingResourceException, IOException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException;

	/**
	 * Takes the local URI of the resource apart from the resource's own URI. Example loads the
	 * file from localUri and switches the resource to its repository URI before calling this.
	 */
	void checkInModel(Session session, Resource resource,
			URI localResourceUri, Map<?, ?> saveOptions, String logMessage)
			throws RepositoryAuthentificationException,
			NonExistingResourceException, IOException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException;

	/**
	 * Local URI and options map together.
	 */
	void checkInModel(Session session, Resource resource,
			URI localResourceUri, Map<?, ?> saveOptions, String logMessage,
			Map<String, Object> options)
			throws RepositoryAuthentificationException,
			NonExistingResourceException, IOException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException;

	/**
	 * Fills a resource the caller has created; unlike checkOutModelWithRevision it takes no
	 * revision.
	 */
	void checkOutModel(Session session, Resource resource,
			Map<?, ?> loadOptions) throws IOException,
			RepositoryAuthentificationException, UnresolvedReferencesException,
			NonExistingResourceException;

	void checkOutModelWithRevision(Session session, Resource resource,
			String revision, Map<?, ?> loadOptions) throws IOException,
			RepositoryAuthentificationException, UnresolvedReferencesException,
			NonExistingResourceException;

	/**
	 * List variants of the check-in, for several resources in one call.
	 */
	void checkInModel(Session session, List<Resource> resources,
			Map<?, ?> saveOptions, String logMessage)
			throws RepositoryAuthentificationException,
			NonExistingResourceException, IOException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException;

	void checkInModel(Session session, List<Resource> resources,
			Map<?, ?> saveOptions, String logMessage, Map<String, Object> options)
			throws RepositoryAuthentificationException,
			NonExistingResourceException, IOException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException;

	/**
	 * Spelled with a lower-case "o" in checkout, unlike the other check-out methods. Example
	 * passes an empty resource at the repository URI, revision "-1" and null load options, then
	 * reads the resource's contents.
	 */
	void checkoutModelWithDependencies(Session session, 
			Resource resource, String revision, Map<?, ?> loadOptions)
			throws RepositoryAuthentificationException,
			NonExistingResourceException, UnresolvedReferencesException,
			IOException;

	/**
	 * List variants of the check-out.
	 */
	void checkOutModel(Session session, List<Resource> resources,
			Map<?, ?> loadOptions) throws IOException,
			RepositoryAuthentificationException, UnresolvedReferencesException,
			NonExistingResourceException;

	void checkOutModelWithRevision(Session session,
			List<Resource> resources, String revision, Map<?, ?> loadOptions)
			throws IOException, RepositoryAuthentificationException,
			UnresolvedReferencesException, NonExistingResourceException;

	/**
	 * Three ways to get a file's content: written into a local File, as an InputStream, or as a
	 * data source that also carries the repository URI.
	 */
	void checkOutFile(Session session, URI uri, String revision, File file)
			throws IOException, RepositoryAuthentificationException,
			NonExistingResourceException;

	InputStream checkOutFile(Session session, URI uri, String revision)
			throws IOException, RepositoryAuthentificationException,
			NonExistingResourceException;

	IWelmeVexDataSource checkOutFileAsDataSource(Session session, URI uri,
			String revision) throws IOException,
			RepositoryAuthentificationException, NonExistingResourceException;

	/**
	 * Example turns this on before the check-in and the check-out.
	 */
	void setEnableDependencies(boolean enableDependencies);

	/**
	 * Example passes "ecore" and "xmi".
	 */
	void setModelExtensions(String[] modelExtensions);

	/**
	 * The File forms name the target URI; the data-source forms take no URI, and the data source
	 * carries one through getUri.
	 */
	void checkInFile(Session session, URI uri, File file,
			String logMessage) throws IOException,
			NonExistingResourceException,
			RepositoryAuthentificationException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException;

	void checkInFile(Session session, URI uri, File file,
			String logMessage, Map<String, Object> options) throws IOException,
			NonExistingResourceException,
			RepositoryAuthentificationException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException;

	void checkInFile(Session session, IWelmeVexDataSource dataSource,
			String logMessage) throws IOException,
			RepositoryAuthentificationException,
			NonExistingResourceException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException;

	void checkInFile(Session session, IWelmeVexDataSource dataSource,
			String logMessage, Map<String, Object> options) throws IOException,
			RepositoryAuthentificationException,
			NonExistingResourceException, InvalidValueException,
			ConstraintViolationException, LockedException,
			UnresolvedReferencesException;

	RepositoryDirEntry getRoot(Session session)
			throws NonExistingResourceException, IOException,
			RepositoryAuthentificationException, InvalidRevisionException;

	RepositoryDirEntry[] getDirEntries(Session session, URI uri, String revision)
			throws IOException, RepositoryAuthentificationException,
			InvalidRevisionException, NonExistingResourceException;

	/**
	 * Adds filters for entries to leave out.
	 */
	RepositoryDirEntry[] getDirEntries(Session session, URI uri,
			String revision, String[] excludeFilters) throws IOException,
			RepositoryAuthentificationException, InvalidRevisionException,
			NonExistingResourceException;

	/**
	 * Answers with a List, where getDirEntries answers with an array.
	 */
	List<RepositoryDirEntry> getInfo(Session session, URI uri,
			String revision) throws IOException,
			RepositoryAuthentificationException, InvalidRevisionException,
			NonExistingResourceException;

	/**
	 * Callers handle the declared NonExistingResourceException as well as a false result.
	 */
	boolean exists(Session session, URI uri, String revision)
			throws RepositoryAuthentificationException,
			NonExistingResourceException;

	List<RepositoryNodeKind> checkPath(Session session, URI uri,
			String revision) throws RepositoryAuthentificationException,
			NonExistingResourceException;

	/**
	 * Answers with a String and takes a log message, as the other changing calls do.
	 */
	String delete(Session session, URI uri, String logMessage)
			throws RepositoryAuthentificationException, LockedException,
			NonExistingResourceException;

	boolean lock(Session session, URI originalURI)
			throws InvalidValueException,
			RepositoryAuthentificationException,
			NonExistingResourceException, RepositoryRuntimeException,
			LockedException;

	boolean unlock(Session session, URI uri)
			throws RepositoryAuthentificationException, LockedException,
			NonExistingResourceException;

	/**
	 * control takes a gitRoot and a message; uncontrol takes only the message.
	 */
	boolean control(Session session, URI destFileUri, String gitRoot,
			String message) throws RepositoryAuthentificationException,
			LockedException, NonExistingResourceException;

	boolean uncontrol(Session session, URI destFileUri,
			String message) throws RepositoryAuthentificationException,
			LockedException, NonExistingResourceException;

	/**
	 * The paths come in as one String, colPaths; each LockInfo gives a URI and an owner.
	 */
	LockInfo[] getLocks(Session session, String colPaths)
			throws RepositoryAuthentificationException, LockedException,
			NonExistingResourceException;

	/**
	 * The two flags choose whether incoming references, outgoing references or both are asked for;
	 * the two-argument form at 315 has no flags.
	 */
	DependenciesInfo getDependencies(Session session, URI uri, 
			boolean incomingRef, boolean outgoingRef)
			throws RepositoryAuthentificationException,
			NonExistingResourceException;

	/**
	 * Each entry names a referencing object URI and an object type URI; outgoing entries name a
	 * model URL.
	 */
	IncomingReferencesInfo[] getIncomingReferences(Session session,
			URI uri) throws RepositoryAuthentificationException,
			NonExistingResourceException;

	OutgoingReferencesInfo[] getOutgoingReferences(Session session, URI uri) throws RepositoryAuthentificationException,
			NonExistingResourceException;

	DependenciesInfo getDependencies(Session session, URI uri) throws RepositoryAuthentificationException,
			NonExistingResourceException;

	/**
	 * Takes no Session, unlike the calls around it.
	 */
	URI getResourceUri(URI ref);

	String createDir(Session session, URI dirUri, String logMessage)
			throws RepositoryAuthentificationException;

	String createDir(Session session, URI dirUri, String logMessage, Map<String, Object> options)
			throws RepositoryAuthentificationException;

	/**
	 * Both take several source paths and one destination path as strings; move returns nothing,
	 * copy a boolean.
	 */
	void move(Session session, String[] srcPaths,
			String destPath, String message)
			throws RepositoryAuthentificationException,
			NonExistingResourceException;

	boolean copy(Session session, String[] srcPaths,
			String destPath, String message)
			throws RepositoryAuthentificationException,
			NonExistingResourceException;

	/**
	 * Example asks for the changed paths of each entry and prints revision, author, message and
	 * those paths.
	 */
	RepositoryLogEntry[] getLogEntries(Session session,
			String[] targetPaths, String startRevision, String endRevision,
			boolean changedPath, boolean strictNode, long limit,
			boolean includeMergedRevisions, String[] revProps)
			throws RepositoryAuthentificationException;

	/**
	 * Takes the content as a String together with an id and a URI.
	 */
	boolean commitChangeModel(Session session, String id, URI uri,
			String content) throws IOException, InvalidValueException,
			RepositoryAuthentificationException;

	List<Resource> getReferencingResources(Session session, URI referencedObjectUri,
			URI referencingTypeUri) throws RepositoryAuthentificationException,
			NonExistingResourceException, IOException,
			UnresolvedReferencesException;

	/**
	 * One commit built from four lists: files to create and files to check in as path-and-content
	 * entries, folder paths, and paths to delete.
	 */
	void commit(Session session, List<PathFileContentMapEntry> createFileMap,
			List<PathFileContentMapEntry> checkInFileMap, List<String> folderPaths,
			List<String> deletionPaths, String commitNote)
			throws RepositoryRuntimeException, InvalidValueException,
			RepositoryAuthentificationException, LockedException;

	/**
	 * The only call declared to throw WelmeVexException instead of the repository exceptions.
	 */
	long ping(PingType type, Session session) throws WelmeVexException;

	/**
	 * The date is a boxed Long and the referenced object is given as a String URI.
	 */
	ExtendedRepositoryLogEntry getExtendedLogEntry(Session session, String refObjectUri,
			Long date) throws RepositoryRuntimeException,
			RepositoryAuthentificationException, InvalidValueException,
			ConstraintViolationException;

}
