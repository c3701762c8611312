package org.welmevex.core.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.welmevex.core.lib.IRepositoryHelper.PingType;
import org.welmevex.core.lib.configuration.WelmeVexServiceException;
import org.welmevex.core.lib.types.DefaultWelmeVexDataSource;
import org.welmevex.dosgi.repository.descriptor.LockedException;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.PathFileContentMapEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;
import org.welmevex.dosgi.repository.descriptor.RepositoryDirEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryLogEntry;
import org.welmevex.dosgi.repository.descriptor.RepositoryNodeKind;
import org.welmevex.dosgi.repository.descriptor.Session;

public class RepositoryHelperTest {

	private static IRepositoryHelper helper;

	private static Session alice;

	/**
	 * Not static, so each test gets its own folder for local files.
	 */
	@TempDir
	File tmp;

	@BeforeAll
	static void startRepository() throws Exception {
		TestRepository.start();
		helper = WelmeVexCoreLib.getRepositoryHelper();
		alice = TestRepository.alice();
	}

	private static URI uri(String path) {
		return URI.createURI("http://" + path);
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Pairs a remote URI with in-memory content, so a check-in needs no local file.
	 */
	private static DefaultWelmeVexDataSource source(String path, String text) {
		return new DefaultWelmeVexDataSource(uri(path), new ByteArrayDataSource(bytes(text), "text/plain"));
	}

	private static DataHandler content(String text) {
		return new DataHandler(new ByteArrayDataSource(bytes(text), "application/octet-stream"));
	}

	@Test
	void sessionsFromEnvironmentAndAuthenticate() throws Exception {
		assertTrue(helper.exists(alice, uri(""), "-1"));
		Session session = new Session();
		// A session built only from the id that authenticate returns is accepted.
		session.setId(helper.authenticate("bob", "other"));
		assertTrue(helper.exists(session, uri(""), "-1"));
		// A fresh alice session whose second property is replaced must be refused; the shared
		// alice session is left untouched.
		Session wrong = TestRepository.alice();
		wrong.getProperties().get(1).setValue("wrong");
		assertThrows(RepositoryAuthentificationException.class,
				() -> helper.exists(wrong, uri(""), "-1"));
	}

	@Test
	void checkInAndOutFiles() throws Exception {
		File file = new File(tmp, "a.txt");
		Files.write(file.toPath(), bytes("one"));
		// The first check-in creates the file from a local file, and the second stores new content
		// through a data source.
		helper.checkInFile(alice, uri("files/a.txt"), file, "create");
		assertEquals(1, helper.getInfo(alice, uri("files/a.txt"), "-1").size());
		helper.checkInFile(alice, source("files/a.txt", "two"), "update");

		File out = new File(tmp, "out.txt");
		helper.checkOutFile(alice, uri("files/a.txt"), "-1", out);
		assertArrayEquals(bytes("two"), Files.readAllBytes(out.toPath()));
		try (InputStream in = helper.checkOutFile(alice, uri("files/a.txt"), "-1")) {
			assertArrayEquals(bytes("two"), in.readAllBytes());
		}
		try (InputStream in = helper.checkOutFileAsDataSource(alice, uri("files/a.txt"), "-1")
				.getInputStream()) {
			assertArrayEquals(bytes("two"), in.readAllBytes());
		}
		// Start "-1" and end "0" list newest first, limited to two entries, so log[1] is the
		// revision holding "one".
		RepositoryLogEntry[] log = helper.getLogEntries(alice, new String[] { "http://files/a.txt" },
				"-1", "0", true, false, 2, false, new String[0]);
		assertThrows(NonExistingResourceException.class,
				() -> helper.checkOutFile(alice, uri("files/none.txt"), "-1"));
		String older = Long.toString(log[1].getRevision());
		try (InputStream in = helper.checkOutFile(alice, uri("files/a.txt"), older)) {
			assertArrayEquals(bytes("one"), in.readAllBytes());
		}
	}

	@Test
	void browse() throws Exception {
		helper.createDir(alice, uri("browse/tmp"), "dirs");
		helper.checkInFile(alice, source("browse/b.txt", "b"), "file");
		assertEquals(RepositoryNodeKind.DIR, helper.getRoot(alice).getKind());

		RepositoryDirEntry[] entries = helper.getDirEntries(alice, uri("browse"), "-1");
		// browse holds tmp and b.txt, hence two entries.
		assertEquals(2, entries.length);
		// The patterns exclude entries whose URI matches, here the tmp directory, which leaves
		// only b.txt.
		RepositoryDirEntry[] filtered = helper.getDirEntries(alice, uri("browse"), "-1",
				new String[] { "/tmp$" });
		assertEquals(1, filtered.length);
		assertEquals("b.txt", filtered[0].getName());
		assertEquals("http://browse/b.txt", filtered[0].getUri());

		assertEquals(RepositoryNodeKind.FILE, helper.getInfo(alice, uri("browse/b.txt"), "-1")
				.get(0).getKind());
		// A missing path gives an empty list and false rather than an exception.
		assertTrue(helper.getInfo(alice, uri("browse/none"), "-1").isEmpty());
		assertFalse(helper.exists(alice, uri("browse/none"), "-1"));
		assertEquals(List.of(RepositoryNodeKind.DIR), helper.checkPath(alice, uri("browse/tmp"), "-1"));
		assertTrue(helper.checkPath(alice, uri("browse/none"), "-1").isEmpty());
	}

	@Test
	void createCopyMoveDelete() throws Exception {
		helper.createDir(alice, uri("paths/src"), "dir");
		helper.createDir(alice, uri("paths/dest"), "dir");
		helper.checkInFile(alice, source("paths/src/c.txt", "c"), "file");
		// Copying into a folder keeps the file name, which gives paths/dest/c.txt.
		assertTrue(helper.copy(alice, new String[] { "http://paths/src/c.txt" }, "http://paths/dest",
				"copy"));
		assertTrue(helper.exists(alice, uri("paths/dest/c.txt"), "-1"));
		// Moving the folder removes the source and carries its contents along.
		helper.move(alice, new String[] { "http://paths/src" }, "http://paths/moved", "move");
		assertFalse(helper.exists(alice, uri("paths/src"), "-1"));
		assertTrue(helper.exists(alice, uri("paths/moved/c.txt"), "-1"));
		helper.delete(alice, uri("paths/moved"), "delete");
		assertFalse(helper.exists(alice, uri("paths/moved/c.txt"), "-1"));
	}

	@Test
	void locks() throws Exception {
		helper.checkInFile(alice, source("locks/l.txt", "l"), "file");
		assertTrue(helper.lock(alice, uri("locks/l.txt")));
		Session bob = TestRepository.bob();
		// While alice holds the lock, bob can neither lock nor write the file.
		assertThrows(LockedException.class, () -> helper.lock(bob, uri("locks/l.txt")));
		assertThrows(LockedException.class, () -> helper.checkInFile(bob,
				source("locks/l.txt", "x"), "write"));
		// getLocks on the folder finds the lock on the file inside it, owned by alice.
		assertEquals("alice", helper.getLocks(alice, "http://locks")[0].getOwner());
		assertTrue(helper.unlock(alice, uri("locks/l.txt")));
		assertEquals(0, helper.getLocks(alice, "http://locks").length);
		// After the unlock the file is free for bob, and his lock stays for the rest of the run.
		assertTrue(helper.lock(bob, uri("locks/l.txt")));
	}

	@Test
	void controlAndUncontrol() throws Exception {
		helper.createDir(alice, uri("git/p"), "dir");
		assertTrue(helper.control(alice, uri("git/p"), "/srv/git", "control"));
		// A second control of the same path returns false instead of failing, and uncontrol
		// behaves the same way.
		assertFalse(helper.control(alice, uri("git/p"), "/srv/git", "again"));
		assertTrue(helper.uncontrol(alice, uri("git/p"), "uncontrol"));
		assertFalse(helper.uncontrol(alice, uri("git/p"), "again"));
	}

	@Test
	void history() throws Exception {
		// before comes earlier than both commits, and the sleeps keep between strictly after the
		// first commit and before the second at millisecond resolution.
		long before = System.currentTimeMillis();
		helper.checkInFile(alice, source("log/h.txt", "1"), "first");
		Thread.sleep(5);
		long between = System.currentTimeMillis();
		Thread.sleep(5);
		helper.checkInFile(alice, source("log/h.txt", "2"), "second");

		// Start "0" and end "-1" list oldest first, and limit 0 returns both revisions here.
		RepositoryLogEntry[] log = helper.getLogEntries(alice, new String[] { "http://log" },
				"0", "-1", true, false, 0, false, new String[0]);
		assertEquals(2, log.length);
		assertEquals("alice", log[0].getAuthor());
		assertEquals("first", log[0].getMessage());
		// Changed paths come back without a scheme.
		assertEquals(List.of("log/h.txt"), log[1].getChangedPaths());

		// The #//x fragment is ignored, and a date between the two commits selects the first.
		assertEquals("first", helper.getExtendedLogEntry(alice, "http://log/h.txt#//x", between)
				.getMessage());
		assertEquals("second", helper.getExtendedLogEntry(alice, "http://log/h.txt", null)
				.getMessage());
		// A second before the first commit there is no entry, so the result is null.
		assertNull(helper.getExtendedLogEntry(alice, "http://log/h.txt", before - 1000));
	}

	@Test
	void commits() throws Exception {
		helper.checkInFile(alice, source("commit/old.txt", "old"), "file");
		helper.checkInFile(alice, source("commit/gone.txt", "gone"), "file");
		PathFileContentMapEntry created = new PathFileContentMapEntry();
		created.setPath("http://commit/dir/new.txt");
		created.setContent(content("new"));
		PathFileContentMapEntry updated = new PathFileContentMapEntry();
		updated.setPath("http://commit/old.txt");
		updated.setContent(content("updated"));
		// Creation, update, folder creation and deletion happen in one commit.
		helper.commit(alice, List.of(created), List.of(updated), List.of("http://commit/folder"),
				List.of("http://commit/gone.txt"), "all at once");

		RepositoryLogEntry[] log = helper.getLogEntries(alice, new String[] { "http://commit" },
				"-1", "0", true, false, 1, false, new String[0]);
		assertEquals("all at once", log[0].getMessage());
		// There is one changed path per listed item: new.txt, old.txt, folder and gone.txt.
		assertEquals(4, log[0].getChangedPaths().size());
		assertFalse(helper.exists(alice, uri("commit/gone.txt"), "-1"));
		assertEquals(List.of(RepositoryNodeKind.DIR), helper.checkPath(alice, uri("commit/folder"), "-1"));
		try (InputStream in = helper.checkOutFile(alice, uri("commit/old.txt"), "-1")) {
			assertArrayEquals(bytes("updated"), in.readAllBytes());
		}

		// The first change model for a URI returns false and the second returns true, and the
		// second commit is logged as "Change model c2".
		assertFalse(helper.commitChangeModel(alice, "c1", uri("commit/change.xmi"), "<a/>"));
		assertTrue(helper.commitChangeModel(alice, "c2", uri("commit/change.xmi"), "<b/>"));
		assertEquals("Change model c2", helper.getExtendedLogEntry(alice, "http://commit/change.xmi",
				null).getMessage());
	}

	@Test
	void ping() throws Exception {
		assertTrue(helper.ping(PingType.WSDL_REQUEST, alice) >= 0);
		assertTrue(helper.ping(PingType.SERVICE_REQUEST, alice) >= 0);
		// Calling start again returns the repository location, which is needed to restore the
		// configuration.
		String location = TestRepository.start();
		try {
			// A configuration without repositoryLocation makes the WSDL ping fail. The finally
			// block writes the location back so later tests still reach the repository.
			TestRepository.writeConfiguration("other=x\n");
			assertThrows(WelmeVexServiceException.class, () -> helper.ping(PingType.WSDL_REQUEST, alice));
		} finally {
			TestRepository.writeConfiguration("repositoryLocation=" + location + "\n");
		}
	}

}
