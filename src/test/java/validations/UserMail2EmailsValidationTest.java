/*
 * Tests UserMail2EmailsValidation by writing user files as serialized Hashtables into a temporary
 * users folder and calling execute. Each test then compares raw file bytes or the read-back
 * attributes before and after the run. setUp points both system properties into the
 * TemporaryFolder, and tearDown puts back the values that were there before.
 */
package validations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserMail2EmailsValidationTest {

	/**
	 * Property naming the user data folder; one test clears it to run the validation with it
	 * unset.
	 */
	private static final String USERS_DIR_PROPERTY = "UsersData.directory";
	/**
	 * Redirected so that getTempDirPath, and with it the backup and the run-once marker, land
	 * under each test's own folder; a shared marker would make later tests skip the work.
	 */
	private static final String TMP_DIR_PROPERTY = "java.io.tmpdir";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String oldUsersDir;
	private String oldTmpDir;
	private File usersDir;
	/**
	 * The backup location the tests expect: the validation's simple class name under tmp, then
	 * persistency/users.
	 */
	private File backupDir;

	@Before
	public void setUp() throws IOException {
		// A null saved value means the property was unset, so restoreProperty clears it, because
		// System.setProperty rejects a null value.
		this.oldUsersDir = System.getProperty(USERS_DIR_PROPERTY);
		this.oldTmpDir = System.getProperty(TMP_DIR_PROPERTY);
		this.usersDir = this.folder.newFolder("users");
		File tmpDir = this.folder.newFolder("tmp");
		System.setProperty(USERS_DIR_PROPERTY, this.usersDir.getPath());
		System.setProperty(TMP_DIR_PROPERTY, tmpDir.getPath());
		this.backupDir = new File(tmpDir,
			"UserMail2EmailsValidation/persistency/users");
	}

	@After
	public void tearDown() {
		restoreProperty(USERS_DIR_PROPERTY, this.oldUsersDir);
		restoreProperty(TMP_DIR_PROPERTY, this.oldTmpDir);
	}

	private static void restoreProperty(String name, String value) {
		if (value == null) {
			System.clearProperty(name);
		}
		else {
			System.setProperty(name, value);
		}
	}

	/**
	 * A null mail or emails leaves the key out entirely, which differs from an empty array.
	 */
	private File writeUser(String login, String mail, String[] emails)
		throws IOException {

		Hashtable<String, Object> attributes = new Hashtable<String, Object>();
		attributes.put("login", login);
		if (mail != null) {
			attributes.put("mail", mail);
		}
		if (emails != null) {
			attributes.put("emails", emails);
		}
		File file = new File(this.usersDir, login + ".user");
		try (ObjectOutputStream out =
			new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(attributes);
		}
		return file;
	}

	@SuppressWarnings("unchecked")
	private static Hashtable<String, Object> readUser(File file)
		throws Exception {

		try (ObjectInputStream in =
			new ObjectInputStream(new FileInputStream(file))) {
			return (Hashtable<String, Object>) in.readObject();
		}
	}

	// file name to its bytes
	private static Map<String, String> contents(File dir) throws IOException {
		// ISO-8859-1 maps each byte to one char, so any binary content compares exactly. listFiles
		// returns null for a missing folder, so this is only called on folders that exist.
		Map<String, String> contents = new TreeMap<String, String>();
		for (File file : dir.listFiles()) {
			contents.put(file.getName(), new String(
				Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
		}
		return contents;
	}

	@Test
	public void migratesMailToEmailsAndKeepsBackup() throws Exception {
		// Covers three cases: mail only, neither key, and emails only.
		File ana = writeUser("ana", "ana@x.org", null);
		File caio = writeUser("caio", null, null);
		writeUser("duda", null, new String[] { "duda@z.org" });
		Map<String, String> before = contents(this.usersDir);

		assertTrue(new UserMail2EmailsValidation().execute());

		Hashtable<String, Object> anaNow = readUser(ana);
		assertArrayEquals(new String[] { "ana@x.org" },
			(String[]) anaNow.get("emails"));
		assertFalse(anaNow.containsKey("mail"));
		// A user with neither key is expected to get an empty emails array, not a missing key.
		assertArrayEquals(new String[0], (String[]) readUser(caio).get("emails"));
		// An already valid user's file must stay byte for byte the same.
		assertEquals(before.get("duda.user"),
			contents(this.usersDir).get("duda.user"));
		// The backup must hold the pre-patch bytes of all three files.
		assertEquals(before, contents(this.backupDir));
	}

	@Test
	public void validDataIsLeftAlone() throws Exception {
		writeUser("ana", null, new String[] { "ana@x.org" });
		writeUser("bia", null, new String[0]);
		Map<String, String> before = contents(this.usersDir);

		assertTrue(new UserMail2EmailsValidation().execute());

		assertEquals(before, contents(this.usersDir));
		// No backup is made when the first check passes.
		assertFalse(this.backupDir.exists());
	}

	@Test
	public void newServerLeavesNoRunOnceMarker() throws Exception {
		// The run with the property unset must succeed; a later run that still migrates shows it
		// left no marker.
		System.clearProperty(USERS_DIR_PROPERTY);
		assertTrue(new UserMail2EmailsValidation().execute());

		System.setProperty(USERS_DIR_PROPERTY, this.usersDir.getPath());
		File ana = writeUser("ana", "ana@x.org", null);
		assertTrue(new UserMail2EmailsValidation().execute());
		assertFalse(readUser(ana).containsKey("mail"));
	}

	@Test
	public void failedPatchRestoresBackup() throws Exception {
		writeUser("ana", "ana@x.org", null);
		// A user with both keys is expected to make the run fail and restore every file, leaving
		// no backup folder.
		writeUser("eva", "eva@x.org", new String[] { "eva@y.org" });
		Map<String, String> before = contents(this.usersDir);

		assertFalse(new UserMail2EmailsValidation().execute());

		assertEquals(before, contents(this.usersDir));
		assertFalse(this.backupDir.exists());
	}

	@Test
	public void loginWithDotsKeepsItsFile() throws Exception {
		File ana = writeUser("ana.silva", "ana@x.org", null);

		assertTrue(new UserMail2EmailsValidation().execute());

		assertFalse(readUser(ana).containsKey("mail"));
		// Only one file remains, so the dotted login did not produce a second file.
		assertEquals(1, this.usersDir.list().length);
	}

	@Test
	public void unreadableUserFileFailsInit() throws Exception {
		// A subfolder in users must fail the run, and its successful delete shows nothing was
		// written into it.
		File archive = this.folder.newFolder("users", "archive");
		assertFalse(new UserMail2EmailsValidation().execute());
		assertTrue(archive.delete());

		File bad = new File(this.usersDir, "bad.user");
		// Bytes that are not a serialized object must also fail the run and leave the folder
		// unchanged.
		Files.write(bad.toPath(), "no object".getBytes(StandardCharsets.UTF_8));
		Map<String, String> before = contents(this.usersDir);

		assertFalse(new UserMail2EmailsValidation().execute());

		assertEquals(before, contents(this.usersDir));
	}

	@Test
	public void runsOnlyOnce() throws Exception {
		writeUser("ana", null, new String[] { "ana@x.org" });
		assertTrue(new UserMail2EmailsValidation().execute());

		writeUser("bia", "bia@x.org", null);
		Map<String, String> before = contents(this.usersDir);
		// The marker from the first successful run makes this call return true without touching
		// the new file.
		assertTrue(new UserMail2EmailsValidation().execute());
		assertEquals(before, contents(this.usersDir));
	}

}
