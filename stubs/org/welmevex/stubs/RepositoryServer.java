/*
 * STAND-IN for the WelmeVex repository server, which can't be had here. It serves the
 * repository web service from memory, for the tests and the example; the library never
 * depends on it. Start it with: RepositoryServer PORT user=password ...
 */
package org.welmevex.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.jws.WebService;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Holder;
import javax.xml.ws.soap.MTOM;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.ContentHandler;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.resource.impl.URIHandlerImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.welmevex.core.lib.types.Status;
import org.welmevex.dosgi.repository.descriptor.DependenciesInfo;
import org.welmevex.dosgi.repository.descriptor.ExtendedRepositoryLogEntry;
import org.welmevex.dosgi.repository.descriptor.IncomingReferencesInfo;
import org.welmevex.dosgi.repository.descriptor.InvalidValueException;
import org.welmevex.dosgi.repository.descriptor.LockInfo;
import org.welmevex.dosgi.repository.descriptor.LockedException;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.OptionsMap;
import org.welmevex.dosgi.repository.descriptor.OutgoingReferencesInfo;
import org.welmevex.dosgi.repository.descriptor.PathFileContentMapEntry;
import org.welmevex.dosgi.repository.descriptor.Property;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.RepositoryDirEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryLogEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryNodeKind;
import org.welmevex.dosgi.repository.descriptor.RepositoryService;
import org.welmevex.dosgi.repository.descriptor.Session;
import org.welmevex.dosgi.repository.descriptor.UnresolvedReferencesException;

import com.sun.net.httpserver.HttpServer;

/**
 * An in-memory, revisioned tree of files and directories. A path is a URI's authority and path
 * without fragment and outer slashes, whatever the scheme; every change makes a new revision.
 */
@MTOM
@WebService(endpointInterface = "org.welmevex.dosgi.repository.descriptor.RepositoryService",
		serviceName = "RepositoryService",
		targetNamespace = "http://descriptor.repository.dosgi.welmevex.org/")
public class RepositoryServer implements RepositoryService {

	/** The content of a directory; told from files by identity. */
	private static final byte[] DIR = new byte[0];

	private final Map<String, String> users;

	private final Map<String, String> sessions = new HashMap<String, String>();

	/** The tree after each revision; revision 0 holds the root alone. */
	private final List<TreeMap<String, byte[]>> revisions = new ArrayList<TreeMap<String, byte[]>>();

	private final List<RepositoryLogEntry> log = new ArrayList<RepositoryLogEntry>();

	private final Map<String, String> locks = new HashMap<String, String>();

	private final Map<String, String> controlled = new HashMap<String, String>();

	/** Per model path, the models it references. */
	private final Map<String, Set<String>> outgoing = new HashMap<String, Set<String>>();

	/** Per model path: referencing object URI, its type's URI, referenced path, fragment. */
	private final Map<String, List<String[]>> references = new HashMap<String, List<String[]>>();

	private final Date started = new Date();

	public RepositoryServer(Map<String, String> users) {
		this.users = users;
		TreeMap<String, byte[]> root = new TreeMap<String, byte[]>();
		root.put("", DIR);
		revisions.add(root);
		log.add(new RepositoryLogEntry());
	}

	/**
	 * Publishes a server for the users on 127.0.0.1 at /repository; port 0 takes a free one.
	 */
	public static HttpServer start(int port, Map<String, String> users) throws IOException {
		System.setProperty("sun.net.httpserver.nodelay", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		Endpoint.create(new RepositoryServer(users)).publish(server.createContext("/repository"));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> users = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			String[] user = args[i].split("=", 2);
			users.put(user[0], user[1]);
		}
		HttpServer server = start(Integer.parseInt(args[0]), users);
		System.out.println("Repository stand-in serving http://127.0.0.1:"
				+ server.getAddress().getPort() + "/repository");
	}

	static String path(String uri) {
		String path = uri.replaceFirst("#.*$", "").replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*:", "");
		return path.replaceAll("^/+|/+$", "");
	}

	private static boolean isBelow(String path, String root) {
		return root.isEmpty() || path.equals(root) || path.startsWith(root + "/");
	}

	private static RepositoryDirEntry entry(String name, String path, byte[] content) {
		RepositoryDirEntry entry = new RepositoryDirEntry();
		entry.setName(name);
		entry.setUri("http://" + path);
		entry.setKind(content == DIR ? RepositoryNodeKind.DIR : RepositoryNodeKind.FILE);
		return entry;
	}

	private String user(Session session) throws RepositoryAuthentificationException {
		if (session != null && sessions.containsKey(session.getId())) {
			return sessions.get(session.getId());
		}
		if (session != null) {
			String name = null;
			String password = null;
			for (Property property : session.getProperties()) {
				if ("username".equals(property.getKey())) {
					name = property.getValue();
				} else if ("password".equals(property.getKey())) {
					password = property.getValue();
				}
			}
			if (name != null && password != null && password.equals(users.get(name))) {
				return name;
			}
		}
		throw new RepositoryAuthentificationException("Not authenticated.");
	}

	private void checkLock(String user, String path) throws LockedException {
		for (Map.Entry<String, String> lock : locks.entrySet()) {
			if (isBelow(path, lock.getKey()) && !lock.getValue().equals(user)) {
				throw new LockedException(lock.getKey() + " is locked by " + lock.getValue());
			}
		}
	}

	private TreeMap<String, byte[]> tree(String revision) throws NonExistingResourceException {
		long number = revision == null ? -1 : Long.parseLong(revision);
		if (number >= revisions.size()) {
			throw new NonExistingResourceException("No revision " + revision);
		}
		return revisions.get(number < 0 ? revisions.size() - 1 : (int) number);
	}

	private TreeMap<String, byte[]> newest() {
		return revisions.get(revisions.size() - 1);
	}

	private byte[] file(String uri, String revision) throws NonExistingResourceException {
		byte[] content = tree(revision).get(path(uri));
		if (content == null || content == DIR) {
			throw new NonExistingResourceException("No file " + uri);
		}
		return content;
	}

	private static void write(TreeMap<String, byte[]> tree, String path, byte[] content) {
		for (int i = path.indexOf('/'); i > 0; i = path.indexOf('/', i + 1)) {
			tree.putIfAbsent(path.substring(0, i), DIR);
		}
		tree.put(path, content);
	}

	private void remove(TreeMap<String, byte[]> tree, String path) {
		tree.keySet().removeIf(p -> isBelow(p, path));
		outgoing.keySet().removeIf(p -> isBelow(p, path));
		references.keySet().removeIf(p -> isBelow(p, path));
	}

	private long commit(String user, String message, TreeMap<String, byte[]> tree,
			List<String> changedPaths) {
		RepositoryLogEntry entry = new RepositoryLogEntry();
		entry.setRevision(revisions.size());
		entry.setAuthor(user);
		entry.setDate(new Date());
		entry.setMessage(message);
		entry.getChangedPaths().addAll(changedPaths);
		revisions.add(tree);
		log.add(entry);
		return entry.getRevision();
	}

	private static byte[] read(DataHandler content) {
		try (InputStream in = content.getInputStream()) {
			return in.readAllBytes();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static DataHandler handler(byte[] content) {
		return new DataHandler(new ByteArrayDataSource(content, "application/octet-stream"));
	}

	private synchronized void store(Session session, String uri, DataHandler content,
			String logMessage, boolean enableDependencies, Holder<String> checksum)
			throws RepositoryAuthentificationException, LockedException,
			UnresolvedReferencesException {
		String user = user(session);
		String path = path(uri);
		checkLock(user, path);
		byte[] bytes = read(content);
		if (enableDependencies) {
			readReferences(uri, path, bytes);
		} else {
			outgoing.remove(path);
			references.remove(path);
		}
		TreeMap<String, byte[]> tree = new TreeMap<String, byte[]>(newest());
		write(tree, path, bytes);
		commit(user, logMessage, tree, List.of(path));
		try {
			checksum.value = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Loads the model with the metamodels and models it references from the newest tree, and
	 * records what it references; a reference that is neither there nor a package registered
	 * in EMF is refused.
	 */
	private void readReferences(String uri, String path, byte[] bytes)
			throws UnresolvedReferencesException {
		final TreeMap<String, byte[]> tree = newest();
		URIHandler storeHandler = new URIHandlerImpl() {
			@Override
			public boolean canHandle(URI uri) {
				byte[] content = tree.get(path(uri.toString()));
				return content != null && content != DIR;
			}

			@Override
			public InputStream createInputStream(URI uri, Map<?, ?> options) {
				return new ByteArrayInputStream(tree.get(path(uri.toString())));
			}
		};
		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
				.put("*", new XMIResourceFactoryImpl());
		resourceSet.setURIConverter(new ExtensibleURIConverterImpl(List.of(storeHandler),
				ContentHandler.Registry.INSTANCE.contentHandlers()));
		String modelUri = URI.createURI(uri).trimFragment().toString();
		Resource resource = resourceSet.createResource(URI.createURI(modelUri));
		try {
			resource.load(new ByteArrayInputStream(bytes), null);
		} catch (Exception ex) {
			throw new UnresolvedReferencesException(ex.getMessage());
		}
		Set<String> models = new LinkedHashSet<String>();
		List<String[]> found = new ArrayList<String[]>();
		for (Iterator<EObject> it = resource.getAllContents(); it.hasNext();) {
			EObject object = it.next();
			EClass eClass = object.eClass();
			EPackage metamodel = eClass.getEPackage();
			while (metamodel.getESuperPackage() != null) {
				metamodel = metamodel.getESuperPackage();
			}
			String typeUri = metamodel.getNsURI() + "#" + EcoreUtil.getURI(eClass).fragment();
			addModel(models, metamodel.getNsURI(), tree);
			for (EObject target : object.eCrossReferences()) {
				Resource targetResource = target.eResource();
				if (target.eIsProxy()) {
					throw new UnresolvedReferencesException("Unresolved reference from "
							+ modelUri + " to " + EcoreUtil.getURI(target));
				}
				if (targetResource != null && targetResource != resource) {
					String targetUri = targetResource.getURI().toString();
					if (addModel(models, targetUri, tree)) {
						found.add(new String[] { modelUri + "#" + resource.getURIFragment(object),
								typeUri, path(targetUri), targetResource.getURIFragment(target) });
					}
				}
			}
		}
		outgoing.put(path, models);
		references.put(path, found);
	}

	/**
	 * Adds a model held in the tree; a package registered in EMF is passed over, anything else
	 * is unresolved.
	 */
	private static boolean addModel(Set<String> models, String uri, TreeMap<String, byte[]> tree)
			throws UnresolvedReferencesException {
		if (tree.containsKey(path(uri))) {
			models.add(uri);
			return true;
		}
		if (!EPackage.Registry.INSTANCE.containsKey(uri)) {
			throw new UnresolvedReferencesException(uri + " is not in the repository.");
		}
		return false;
	}

	@Override
	public synchronized String authenticate(String userId, String password)
			throws InvalidValueException {
		if (password == null || !password.equals(users.get(userId))) {
			throw new InvalidValueException("Wrong user or password.");
		}
		String id = UUID.randomUUID().toString();
		sessions.put(id, userId);
		return id;
	}

	@Override
	public synchronized void exists(Holder<Session> session, String uri, String revision,
			Holder<Boolean> exists)
			throws RepositoryAuthentificationException, NonExistingResourceException {
		user(session.value);
		exists.value = tree(revision).containsKey(path(uri));
	}

	@Override
	public synchronized void info(Holder<Session> session, String uri, String revision,
			Holder<List<RepositoryDirEntry>> entries)
			throws RepositoryAuthentificationException, NonExistingResourceException {
		user(session.value);
		String path = path(uri);
		byte[] content = tree(revision).get(path);
		entries.value = new ArrayList<RepositoryDirEntry>();
		if (content != null) {
			entries.value.add(entry(path.substring(path.lastIndexOf('/') + 1), path, content));
		}
	}

	@Override
	public synchronized void getDir(Holder<Session> session, String uri, String revision,
			boolean recursive, Holder<List<RepositoryDirEntry>> entries,
			Holder<RepositoryDirEntry> entry)
			throws NonExistingResourceException, RepositoryAuthentificationException {
		user(session.value);
		String path = path(uri);
		TreeMap<String, byte[]> tree = tree(revision);
		if (tree.get(path) != DIR) {
			throw new NonExistingResourceException("No directory " + uri);
		}
		entry.value = entry(path.substring(path.lastIndexOf('/') + 1), path, DIR);
		entries.value = new ArrayList<RepositoryDirEntry>();
		String prefix = path.isEmpty() ? "" : path + "/";
		for (Map.Entry<String, byte[]> child : tree.tailMap(prefix, false).entrySet()) {
			if (!child.getKey().startsWith(prefix)) {
				break;
			}
			String name = child.getKey().substring(prefix.length());
			if (recursive || !name.contains("/")) {
				entries.value.add(entry(name, child.getKey(), child.getValue()));
			}
		}
	}

	@Override
	public synchronized void checkPath(Holder<Session> session, String uri, String revision,
			Holder<List<RepositoryNodeKind>> nodeKinds)
			throws RepositoryAuthentificationException, NonExistingResourceException {
		user(session.value);
		String path = path(uri);
		byte[] content = tree(revision).get(path);
		nodeKinds.value = new ArrayList<RepositoryNodeKind>();
		if (content != null) {
			nodeKinds.value.add(entry("", path, content).getKind());
		}
	}

	@Override
	public synchronized void checkOutFile(Holder<Session> session, String uri, String revision,
			Holder<DataHandler> content)
			throws RepositoryAuthentificationException, NonExistingResourceException {
		user(session.value);
		content.value = handler(file(uri, revision));
	}

	@Override
	public synchronized void checkOutModelWithRevision(Holder<Session> session, String uri,
			Holder<DataHandler> content, String revision)
			throws RepositoryAuthentificationException, NonExistingResourceException {
		checkOutFile(session, uri, revision, content);
	}

	@Override
	public void createFile(Holder<Session> session, String uri, DataHandler content,
			String logMessage, OptionsMap options, Holder<String> checksum)
			throws RepositoryAuthentificationException, LockedException,
			UnresolvedReferencesException {
		store(session.value, uri, content, logMessage, false, checksum);
	}

	@Override
	public void checkInFile(Holder<Session> session, String uri, DataHandler content,
			String logMessage, OptionsMap options, Holder<String> checksum)
			throws RepositoryAuthentificationException, LockedException,
			UnresolvedReferencesException {
		store(session.value, uri, content, logMessage, false, checksum);
	}

	@Override
	public void createModelwithContent(Holder<Session> session, DataHandler content, String uri,
			boolean enableDependencies, String logMessage, OptionsMap options,
			Holder<String> checksum)
			throws RepositoryAuthentificationException, LockedException,
			UnresolvedReferencesException {
		store(session.value, uri, content, logMessage, enableDependencies, checksum);
	}

	@Override
	public void checkInModel(Holder<Session> session, String uri, DataHandler content,
			boolean enableDependencies, String logMessage, OptionsMap options,
			Holder<String> checksum)
			throws RepositoryAuthentificationException, LockedException,
			UnresolvedReferencesException {
		store(session.value, uri, content, logMessage, enableDependencies, checksum);
	}

	@Override
	public synchronized void delete(Holder<Session> session, String uri, String logMessage,
			String revision, Holder<String> result)
			throws RepositoryAuthentificationException, LockedException,
			NonExistingResourceException {
		String user = user(session.value);
		String path = path(uri);
		checkLock(user, path);
		if (!newest().containsKey(path)) {
			throw new NonExistingResourceException("No path " + uri);
		}
		TreeMap<String, byte[]> tree = new TreeMap<String, byte[]>(newest());
		remove(tree, path);
		result.value = Long.toString(commit(user, logMessage, tree, List.of(path)));
	}

	@Override
	public synchronized void createDir(Holder<Session> session, String uri, String logMessage,
			OptionsMap options, Holder<String> checksum) throws RepositoryAuthentificationException {
		String user = user(session.value);
		TreeMap<String, byte[]> tree = new TreeMap<String, byte[]>(newest());
		write(tree, path(uri), DIR);
		checksum.value = Long.toString(commit(user, logMessage, tree, List.of(path(uri))));
	}

	/**
	 * Into an existing directory each source goes under its own name; else the one source takes
	 * the destination path. With the delete flag the sources are removed: a move.
	 */
	@Override
	public synchronized void copy(Session session, List<String> srcPaths, String destPath,
			boolean delete, boolean force, String message)
			throws RepositoryAuthentificationException, NonExistingResourceException {
		String user = user(session);
		TreeMap<String, byte[]> tree = new TreeMap<String, byte[]>(newest());
		List<String> changed = new ArrayList<String>();
		String dest = path(destPath);
		for (String srcPath : srcPaths) {
			String src = path(srcPath);
			if (!newest().containsKey(src)) {
				throw new NonExistingResourceException("No path " + srcPath);
			}
			String target = newest().get(dest) == DIR
					? (dest.isEmpty() ? "" : dest + "/") + src.substring(src.lastIndexOf('/') + 1)
					: dest;
			if (delete) {
				tree.keySet().removeIf(p -> isBelow(p, src));
				changed.add(src);
			}
			for (Map.Entry<String, byte[]> e : newest().entrySet()) {
				if (isBelow(e.getKey(), src)) {
					write(tree, target + e.getKey().substring(src.length()), e.getValue());
				}
			}
			changed.add(target);
		}
		commit(user, message, tree, changed);
	}

	/**
	 * Locks have no expiry here: a lock lasts until its owner unlocks it.
	 */
	@Override
	public synchronized boolean lock(Session session, String uri,
			XMLGregorianCalendar expirationDate)
			throws RepositoryAuthentificationException, NonExistingResourceException,
			LockedException {
		String user = user(session);
		String path = path(uri);
		if (!newest().containsKey(path)) {
			throw new NonExistingResourceException("No path " + uri);
		}
		checkLock(user, path);
		locks.put(path, user);
		return true;
	}

	@Override
	public synchronized boolean unlock(Session session, String uri)
			throws RepositoryAuthentificationException, LockedException {
		String user = user(session);
		String path = path(uri);
		String owner = locks.get(path);
		if (owner != null && !owner.equals(user)) {
			throw new LockedException(path + " is locked by " + owner);
		}
		return locks.remove(path) != null;
	}

	@Override
	public synchronized List<LockInfo> getLocks(Session session, String colPaths)
			throws RepositoryAuthentificationException {
		user(session);
		List<LockInfo> infos = new ArrayList<LockInfo>();
		for (Map.Entry<String, String> lock : locks.entrySet()) {
			if (isBelow(lock.getKey(), path(colPaths))) {
				LockInfo info = new LockInfo();
				info.setUri("http://" + lock.getKey());
				info.setOwner(lock.getValue());
				infos.add(info);
			}
		}
		return infos;
	}

	@Override
	public synchronized boolean control(Session session, String uri, String gitRoot,
			String message)
			throws RepositoryAuthentificationException, LockedException,
			NonExistingResourceException {
		String user = user(session);
		String path = path(uri);
		if (!newest().containsKey(path)) {
			throw new NonExistingResourceException("No path " + uri);
		}
		checkLock(user, path);
		return !gitRoot.equals(controlled.put(path, gitRoot));
	}

	@Override
	public synchronized boolean uncontrol(Session session, String uri, String message)
			throws RepositoryAuthentificationException, LockedException {
		checkLock(user(session), path(uri));
		return controlled.remove(path(uri)) != null;
	}

	/**
	 * Incoming: each object elsewhere that references the given object, or any object of the
	 * given model.
	 */
	@Override
	public synchronized DependenciesInfo getDependencies(Session session, String uri,
			boolean incomingRef, boolean outgoingRef)
			throws RepositoryAuthentificationException, NonExistingResourceException {
		user(session);
		String path = path(uri);
		if (!newest().containsKey(path)) {
			throw new NonExistingResourceException("No path " + uri);
		}
		String fragment = URI.createURI(uri).fragment();
		DependenciesInfo info = new DependenciesInfo();
		for (String model : outgoingRef ? outgoing.getOrDefault(path, Set.of()) : Set.<String>of()) {
			OutgoingReferencesInfo outgoingInfo = new OutgoingReferencesInfo();
			outgoingInfo.setModelUrl(model);
			info.getOutgoingReferencesInfos().add(outgoingInfo);
		}
		for (List<String[]> found : incomingRef ? references.values() : List.<List<String[]>>of()) {
			for (String[] reference : found) {
				if (reference[2].equals(path) && (fragment == null || fragment.equals(reference[3]))) {
					IncomingReferencesInfo incomingInfo = new IncomingReferencesInfo();
					incomingInfo.setReferencingObjectUri(reference[0]);
					incomingInfo.setObjectTypeUri(reference[1]);
					info.getIncomingReferencesInfos().add(incomingInfo);
				}
			}
		}
		return info;
	}

	/**
	 * The revisions between start and end ("-1" the newest; from the later first when start is
	 * later) that touched a path at or below a target, at most limit when it is positive.
	 */
	@Override
	public synchronized List<RepositoryLogEntry> getLogEntries(Session session,
			List<String> targetPaths, String startRevision, String endRevision,
			boolean changedPath, boolean strictNode, long limit, boolean includeMergedRevisions,
			List<String> revProps) throws RepositoryAuthentificationException {
		user(session);
		long start = Long.parseLong(startRevision) < 0 ? log.size() - 1 : Long.parseLong(startRevision);
		long end = Long.parseLong(endRevision) < 0 ? log.size() - 1 : Long.parseLong(endRevision);
		long step = start <= end ? 1 : -1;
		List<RepositoryLogEntry> entries = new ArrayList<RepositoryLogEntry>();
		for (long r = start; r != end + step && (limit <= 0 || entries.size() < limit); r += step) {
			RepositoryLogEntry entry = r > 0 && r < log.size() ? log.get((int) r) : null;
			boolean touched = false;
			for (String changed : entry == null ? List.<String>of() : entry.getChangedPaths()) {
				for (String target : targetPaths) {
					touched |= isBelow(changed, path(target));
				}
			}
			if (touched) {
				entries.add(copy(entry, new RepositoryLogEntry(), changedPath));
			}
		}
		return entries;
	}

	private static <T extends RepositoryLogEntry> T copy(RepositoryLogEntry entry, T copy,
			boolean changedPaths) {
		copy.setRevision(entry.getRevision());
		copy.setAuthor(entry.getAuthor());
		copy.setDate(entry.getDate());
		copy.setMessage(entry.getMessage());
		if (changedPaths) {
			copy.getChangedPaths().addAll(entry.getChangedPaths());
		}
		return copy;
	}

	/**
	 * The newest revision that changed the object's model at or before the date; null when
	 * there is none.
	 */
	@Override
	public synchronized ExtendedRepositoryLogEntry getExtendedLogEntry(Session session,
			String refObjectUri, XMLGregorianCalendar date)
			throws RepositoryAuthentificationException {
		user(session);
		String path = path(refObjectUri);
		for (int r = log.size() - 1; r > 0; r--) {
			RepositoryLogEntry entry = log.get(r);
			if (entry.getChangedPaths().contains(path) && (date == null
					|| !entry.getDate().after(date.toGregorianCalendar().getTime()))) {
				return copy(entry, new ExtendedRepositoryLogEntry(), true);
			}
		}
		return null;
	}

	@Override
	public synchronized void commitChangeModel(Holder<Session> session, String id, String uri,
			DataHandler content, Holder<Boolean> merged) throws RepositoryAuthentificationException {
		String user = user(session.value);
		String path = path(uri);
		merged.value = newest().containsKey(path);
		TreeMap<String, byte[]> tree = new TreeMap<String, byte[]>(newest());
		write(tree, path, read(content));
		commit(user, "Change model " + id, tree, List.of(path));
	}

	@Override
	public synchronized void commit(Holder<Session> session,
			List<PathFileContentMapEntry> createFileMap,
			List<PathFileContentMapEntry> checkInFileMap, List<String> folderPaths,
			List<String> deletionPaths, String commitNote, Holder<String> revision)
			throws RepositoryAuthentificationException, LockedException {
		String user = user(session.value);
		TreeMap<String, byte[]> tree = new TreeMap<String, byte[]>(newest());
		List<String> changed = new ArrayList<String>();
		for (String folder : folderPaths) {
			write(tree, path(folder), DIR);
			changed.add(path(folder));
		}
		List<PathFileContentMapEntry> files = new ArrayList<PathFileContentMapEntry>(createFileMap);
		files.addAll(checkInFileMap);
		for (PathFileContentMapEntry file : files) {
			checkLock(user, path(file.getPath()));
			write(tree, path(file.getPath()), read(file.getContent()));
			changed.add(path(file.getPath()));
		}
		for (String deletion : deletionPaths) {
			checkLock(user, path(deletion));
			remove(tree, path(deletion));
			changed.add(path(deletion));
		}
		revision.value = Long.toString(commit(user, commitNote, tree, changed));
	}

	@Override
	public Status getStatus(Session session, boolean extended)
			throws RepositoryAuthentificationException {
		synchronized (this) {
			user(session);
		}
		Status status = new Status();
		status.setStartupDate(started);
		return status;
	}

}
