/*
 * Declares the JAX-WS repository contract that clients call, where authenticate yields a session
 * id that the other operations use through a Session. Some operations pass the session as an INOUT
 * Holder, so the service can hand back a replaced session in it. Others take the session as a
 * plain parameter and return their result directly. OUT holders carry the remaining results, such
 * as file content as a DataHandler, checksums and listings. Each declared checked exception is
 * published as a SOAP fault, so adding or removing one changes the WSDL that clients are built
 * against.
 */
package org.welmevex.dosgi.repository.descriptor;

import java.util.List;

import javax.activation.DataHandler;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Holder;

import org.welmevex.core.lib.types.Status;

/**
 * The WelmeVex repository web service, as its clients call it. Paths are passed as URI strings
 * and revisions as strings, "-1" being the newest.
 */
@WebService
public interface RepositoryService {

	/**
	 * Exchanges a user id and password for a string. The helper test sets that string as a Session
	 * id and can then call other operations with it.
	 */
	String authenticate(@WebParam(name = "userId") String userId,
			@WebParam(name = "password") String password)
			throws RepositoryRuntimeException, InvalidValueException;

	/**
	 * Reports through the exists holder whether the URI is present at the given revision.
	 */
	void exists(
			@WebParam(name = "session", mode = WebParam.Mode.INOUT) Holder<Session> session,
			@WebParam(name = "uri") String uri,
			@WebParam(name = "revision") String revision,
			@WebParam(name = "exists", mode = WebParam.Mode.OUT) Holder<Boolean> exists)
			throws RepositoryAuthentificationException, NonExistingResourceException;

	/**
	 * Returns the matching entries through the entries holder. Through the helper, a missing path
	 * yields an empty list and a file yields one entry of kind FILE.
	 */
	void info(
			@WebParam(name = "session", mode = WebParam.Mode.INOUT) Holder<Session> session,
			@WebParam(name = "uri") String uri,
			@WebParam(name = "revision") String revision,
			@WebParam(name = "entries", mode = WebParam.Mode.OUT) Holder<List<RepositoryDirEntry>> entries)
			throws RepositoryAuthentificationException, InvalidRevisionException,
			NonExistingResourceException;

	/**
	 * Lists a directory at a revision, going deeper when recursive is true. Results arrive in two
	 * OUT holders, a list and a single entry.
	 */
	void getDir(
			@WebParam(name = "session", mode = WebParam.Mode.INOUT) Holder<Session> session,
			@WebParam(name = "uri") String uri,
			@WebParam(name = "revision") String revision,
			@WebParam(name = "recursive") boolean recursive,
			@WebParam(name = "entries", mode = WebParam.Mode.OUT) Holder<List<RepositoryDirEntry>> entries,
			@WebParam(name = "entry", mode = WebParam.Mode.OUT) Holder<RepositoryDirEntry> entry)
			throws NonExistingResourceException, RepositoryAuthentificationException,
			InvalidRevisionException;

	/**
	 * Returns the node kinds as a list. Through the helper, a directory gives a one-element DIR
	 * list and a missing path gives an empty list.
	 */
	void checkPath(
			@WebParam(name = "session", mode = WebParam.Mode.INOUT) Holder<Session> session,
			@WebParam(name = "uri") String uri,
			@WebParam(name = "revision") String revision,
			@WebParam(name = "nodeKinds", mode = WebParam.Mode.OUT) Holder<List<RepositoryNodeKind>> nodeKinds)
			throws RepositoryAuthentificationException, NonExistingResourceException;

	/**
	 * Delivers one file's bytes at a revision through the content holder as a DataHandler.
	 */
	void checkOutFile(
			@WebParam(name = "session", mode = WebParam.Mode.INOUT) Holder<Session> session,
			@WebParam(name = "uri") String uri,
			@WebParam(name = "revision") String revision,
			@WebParam(name = "content", mode = WebParam.Mode.OUT) Holder<DataHandler> content)
			throws RepositoryAuthentificationException, NonExistingResourceException;

	/**
	 * Unlike checkOutFile, the revision parameter comes after the content holder, so Java callers
	 * must pass arguments in this order. This operation can also fail with
	 * UnresolvedReferencesException.
	 */
	void checkOutModelWithRevision(
			@WebParam(name = "session", mode = WebParam.Mode.INOUT) Holder<Session> session,
			@WebParam(name = "uri") String uri,
			@WebParam(name = "content", mode = WebParam.Mode.OUT) Holder<DataHandler> content,
			@WebParam(name = "revision") String revision)
			throws RepositoryAuthentificationException, UnresolvedReferencesException,
			NonExistingResourceException;

	/**
	 * Takes the same parameters and declares the same faults as checkInFile, and returns a
	 * checksum through its OUT holder.
	 */
	void createFile(
			@WebParam(name = "session", mode = WebParam.Mode.INOUT) Holder<Session> session,
			@WebParam(name = "uri") String uri,
			@WebParam(name = "content") DataHandler content,
			@WebParam(name = "logMessage") String logMessage,
			@WebParam(name = "options") OptionsMap options,
			@WebParam(name = "checksum", mode = WebParam.Mode.OUT) Holder<String> checksum)
			throws NonExistingResourceException, RepositoryAuthentificationException,
			InvalidValueException, ConstraintViolationException, LockedException,
			UnresolvedReferencesException;

	/**
	 * Stores content at the URI with a log message. The helper test expects a LockedException when
	 * another user holds the lock on that path.
	 */
	void checkInFile(
			@WebParam(name = "session", mode = WebParam.Mode.INOUT) Holder<Session> session,
			@WebParam(name = "uri") String uri,
			@WebParam(name = "content") DataHandler content,
			@WebParam(name = "logMessage") String logMessage,
			@WebParam(name = "options") OptionsMap options,
			@WebParam(name = "checksum", mode = WebParam.Mode.OUT) Holder<String> checksum)
			throws NonExistingResourceException, RepositoryAuthentificationException,
			InvalidValueException, ConstraintViolationException, LockedException,
			UnresolvedReferencesException;

	/**
	 * Takes content before uri, unlike checkInModel, so positional callers must not swap the two;
	 * enableDependencies travels with each call.
	 */
	void createModelwithContent(
			@WebParam(name = "session", mode = WebParam.Mode.INOUT) Holder<Session> session,
			@WebParam(name = "content") DataHandler content,
			@WebParam(name = "uri") String uri,
			@WebParam(name = "enableDependencies") boolean enableDependencies,
			@WebParam(name = "logMessage") String logMessage,
			@WebParam(name = "options") OptionsMap options,
			@WebParam(name = "checksum", mode = WebParam.Mode.OUT) Holder<String> checksum)
			throws NonExistingResourceException, RepositoryAuthentificationException,
			InvalidValueException, ConstraintViolationException, LockedException,
			UnresolvedReferencesException;

	/**
	 * The model counterpart of checkInFile, with the enableDependencies flag added. The models
	 * test expects UnresolvedReferencesException when a model refers to a file that was never
	 * stored.
	 */
	void checkInModel(
			@WebParam(name = "session", mode = WebParam.Mode.INOUT) Holder<Session> session,
			@WebParam(name = "uri") String uri,
			@WebParam(name = "content") DataHandler content,
			@WebParam(name = "enableDependencies") boolean enableDependencies,
			@WebParam(name = "logMessage") String logMessage,
			@WebParam(name = "options") OptionsMap options,
			@WebParam(name = "checksum", mode = WebParam.Mode.OUT) Holder<String> checksum)
			throws NonExistingResourceException, RepositoryAuthentificationException,
			InvalidValueException, ConstraintViolationException, LockedException,
			UnresolvedReferencesException;

	/**
	 * Removes the URI at a revision with a log message and returns a result string. The helper
	 * test expects deleting a folder to remove the files inside it.
	 */
	void delete(
			@WebParam(name = "session", mode = WebParam.Mode.INOUT) Holder<Session> session,
			@WebParam(name = "uri") String uri,
			@WebParam(name = "logMessage") String logMessage,
			@WebParam(name = "revision") String revision,
			@WebParam(name = "result", mode = WebParam.Mode.OUT) Holder<String> result)
			throws RepositoryAuthentificationException, LockedException,
			NonExistingResourceException;

	/**
	 * Creates a directory; unlike the other writing operations, it declares only the
	 * authentication fault.
	 */
	void createDir(
			@WebParam(name = "session", mode = WebParam.Mode.INOUT) Holder<Session> session,
			@WebParam(name = "uri") String uri,
			@WebParam(name = "logMessage") String logMessage,
			@WebParam(name = "options") OptionsMap options,
			@WebParam(name = "checksum", mode = WebParam.Mode.OUT) Holder<String> checksum)
			throws RepositoryAuthentificationException;

	/**
	 * Copies every path in srcPaths to destPath in one call with one message. The session is a
	 * plain parameter here, so this call cannot return a changed session.
	 */
	void copy(@WebParam(name = "session") Session session,
			@WebParam(name = "srcPaths") List<String> srcPaths,
			@WebParam(name = "destPath") String destPath,
			@WebParam(name = "delete") boolean delete,
			@WebParam(name = "force") boolean force,
			@WebParam(name = "message") String message)
			throws RepositoryAuthentificationException, NonExistingResourceException;

	/**
	 * Locks the URI until expirationDate and returns a boolean. Through the helper, locking a path
	 * that another user holds fails with LockedException.
	 */
	boolean lock(@WebParam(name = "session") Session session,
			@WebParam(name = "uri") String uri,
			@WebParam(name = "expirationDate") XMLGregorianCalendar expirationDate)
			throws InvalidValueException, RepositoryAuthentificationException,
			NonExistingResourceException, RepositoryRuntimeException, LockedException;

	/**
	 * Releases a lock; the helper test expects true after a lock it took itself.
	 */
	boolean unlock(@WebParam(name = "session") Session session,
			@WebParam(name = "uri") String uri)
			throws RepositoryAuthentificationException, LockedException,
			NonExistingResourceException;

	/**
	 * Takes a single path string and returns the locks found. The helper test passes a folder and
	 * finds the lock on a file inside it.
	 */
	List<LockInfo> getLocks(@WebParam(name = "session") Session session,
			@WebParam(name = "colPaths") String colPaths)
			throws RepositoryAuthentificationException, LockedException,
			NonExistingResourceException;

	/**
	 * Puts a URI under control together with a gitRoot. Through the helper, the first call returns
	 * true and a repeat call on the same path returns false.
	 */
	boolean control(@WebParam(name = "session") Session session,
			@WebParam(name = "uri") String uri,
			@WebParam(name = "gitRoot") String gitRoot,
			@WebParam(name = "message") String message)
			throws RepositoryAuthentificationException, LockedException,
			NonExistingResourceException;

	/**
	 * Reverses control; again the first call returns true and a repeat returns false.
	 */
	boolean uncontrol(@WebParam(name = "session") Session session,
			@WebParam(name = "uri") String uri,
			@WebParam(name = "message") String message)
			throws RepositoryAuthentificationException, LockedException,
			NonExistingResourceException;

	/**
	 * Returns dependency information for a model, with two flags for incoming and outgoing
	 * references.
	 */
	DependenciesInfo getDependencies(@WebParam(name = "session") Session session,
			@WebParam(name = "uri") String uri,
			@WebParam(name = "incomingRef") boolean incomingRef,
			@WebParam(name = "outgoingRef") boolean outgoingRef)
			throws RepositoryAuthentificationException, NonExistingResourceException;

	/**
	 * Reads history for several paths between two revision strings. Through the helper, "-1" to
	 * "0" lists newest first and "0" to "-1" lists oldest first. The limit caps the count, and a
	 * limit of 0 in the tests returned every entry.
	 */
	List<RepositoryLogEntry> getLogEntries(@WebParam(name = "session") Session session,
			@WebParam(name = "targetPaths") List<String> targetPaths,
			@WebParam(name = "startRevision") String startRevision,
			@WebParam(name = "endRevision") String endRevision,
			@WebParam(name = "changedPath") boolean changedPath,
			@WebParam(name = "strictNode") boolean strictNode,
			@WebParam(name = "limit") long limit,
			@WebParam(name = "includeMergedRevisions") boolean includeMergedRevisions,
			@WebParam(name = "revProps") List<String> revProps)
			throws RepositoryAuthentificationException;

	/**
	 * Finds the log entry in effect for an object URI at a date. Through the helper, a null date
	 * gives the newest entry, a fragment in the URI is ignored and a date before the first
	 * revision gives null.
	 */
	ExtendedRepositoryLogEntry getExtendedLogEntry(@WebParam(name = "session") Session session,
			@WebParam(name = "refObjectUri") String refObjectUri,
			@WebParam(name = "date") XMLGregorianCalendar date)
			throws RepositoryRuntimeException, RepositoryAuthentificationException,
			InvalidValueException, ConstraintViolationException;

	/**
	 * Stores a change model under an id and reports the result through merged. The helper test
	 * expects false on the first call for a URI and true on the second.
	 */
	void commitChangeModel(
			@WebParam(name = "session", mode = WebParam.Mode.INOUT) Holder<Session> session,
			@WebParam(name = "id") String id,
			@WebParam(name = "uri") String uri,
			@WebParam(name = "content") DataHandler content,
			@WebParam(name = "merged", mode = WebParam.Mode.OUT) Holder<Boolean> merged)
			throws InvalidValueException, RepositoryAuthentificationException;

	/**
	 * Creates files, checks in files, creates folders and deletes paths in one commit with one
	 * note, returning a revision string.
	 */
	void commit(
			@WebParam(name = "session", mode = WebParam.Mode.INOUT) Holder<Session> session,
			@WebParam(name = "createFileMap") List<PathFileContentMapEntry> createFileMap,
			@WebParam(name = "checkInFileMap") List<PathFileContentMapEntry> checkInFileMap,
			@WebParam(name = "folderPaths") List<String> folderPaths,
			@WebParam(name = "deletionPaths") List<String> deletionPaths,
			@WebParam(name = "commitNote") String commitNote,
			@WebParam(name = "revision", mode = WebParam.Mode.OUT) Holder<String> revision)
			throws RepositoryRuntimeException, InvalidValueException,
			RepositoryAuthentificationException, LockedException;

	/**
	 * Returns a Status object; apart from the session, the only input is the extended flag.
	 */
	Status getStatus(@WebParam(name = "session") Session session,
			@WebParam(name = "extended") boolean extended)
			throws RepositoryAuthentificationException;

}
