/*
 * Tests the diff command by typing scripts into the shell against saved connections that a
 * one-time setup creates. Schemas s1 and s2 share one database and differ in three ways: a table
 * only on each side, an extra column b in both_t, and an extra column in view v. The saved
 * connection s1other reaches a user s1 on a second database whose only1 has an extra column x.
 * Each test runs its script after a cd into its own temporary folder, then checks the printed text
 * and the zip files left there.
 */
package oracle.dbtools.extension.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/** The diff jobs, typed into the shell, on two saved connections to schemas that differ. */
class DiffCommandTest {

	/**
	 * Each connect string is built by appending this suffix to user/password, so every connection
	 * except s1other targets one database.
	 */
	private static final String URL = "@localhost:1521/diff";

	/**
	 * Static, so one folder holds the database and saved-connection homes for the whole class; cwd
	 * below is new for each test, so zip counts start at zero.
	 */
	@TempDir
	static Path home;

	@TempDir
	Path cwd;

	@BeforeAll
	static void schemas() {
		// Both homes are set before the first script runs, so the connections that -save stores
		// land in the temporary folder.
		System.setProperty("oracle.standin.home", home.resolve("db").toString());
		System.setProperty("sql.connections.home", home.resolve("connections").toString());
		// Each create statement runs on the connection most recently opened, so only1, both_t and
		// v are made as s1 and the later ones as s2; s1other gets only1 and no both_t.
		run("connect system/oracle" + URL + "\ncreate user s1 identified by p;\ncreate user s2 identified by p;\n"
				+ "connect -save s1 s1/p" + URL + "\ncreate table only1 (id number primary key);\n"
				+ "create table both_t (id number primary key, a varchar2(10));\n"
				+ "create view v as select id from both_t;\n"
				+ "connect -save s2 s2/p" + URL + "\ncreate table only2 (id number primary key);\n"
				+ "create table both_t (id number primary key, a varchar2(10), b number);\n"
				+ "create view v as select id, a from both_t;\n"
				+ "connect system/oracle@localhost:1521/diff2\ncreate user s1 identified by p;\n"
				+ "connect -save s1other s1/p@localhost:1521/diff2\ncreate table only1 (id number primary key, x number);");
	}

	/**
	 * A new context per call means no connection carries over between calls, so a script that
	 * needs a current connection must open it itself.
	 */
	private static String run(String script) {
		ScriptRunnerContext ctx = new ScriptRunnerContext();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ctx.setOutputStream(out);
		new ScriptExecutor(ctx, CommandRegistry.standard()).run(script);
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * The quoted cd makes the temporary folder the command's current folder, even when the path
	 * has spaces.
	 */
	private String diff(String args) {
		return run("cd \"" + cwd + "\"\n" + args);
	}

	/**
	 * Files.list does not descend, so only zips directly in the folder count.
	 */
	private List<Path> zips(Path dir) throws Exception {
		try (Stream<Path> files = Files.list(dir)) {
			return files.filter(p -> p.toString().endsWith(".zip")).collect(Collectors.toList());
		}
	}

	@Test
	void diffLeavesTheChangesInTheCurrentFolder() throws Exception {
		String out = diff("diff -source s1 -target s2");
		assertTrue(out.contains("Diff complete"), out);
		List<Path> zips = zips(cwd);
		assertEquals(1, zips.size());
		// Schema names appear uppercased, followed by a run of digits.
		assertTrue(zips.get(0).getFileName().toString().matches("diff_S1_vs_S2-\\d+\\.zip"));
		try (ZipFile zip = new ZipFile(zips.get(0).toFile())) {
			List<String> names = zip.stream().map(e -> e.getName()).collect(Collectors.toList());
			// Entries are matched by suffix because they may sit under a leading folder inside the
			// zip.
			for (String change : List.of("stage.changelog.sql", "tables/only2.sql", "tables/both_t.sql",
					"views/v.sql", "tables/only1.sql")) {
				assertTrue(names.stream().anyMatch(n -> n.endsWith(change)), change + " in " + names);
			}
			String alter = new String(zip.getInputStream(zip.stream().filter(e -> e.getName().endsWith("both_t.sql"))
					.findFirst().get()).readAllBytes(), StandardCharsets.UTF_8);
			// s2 has column b and s1 does not, so the change going from source to target adds b.
			assertTrue(alter.toLowerCase().contains("add (\"b\" number)"), alter);
		}
	}

	@Test
	void sameSchemaOnTwoDatabases() throws Exception {
		assertTrue(diff("diff -source s1 -target s1other").contains("Diff complete"));
		try (ZipFile zip = new ZipFile(zips(cwd).get(0).toFile())) {
			List<String> names = zip.stream().map(e -> e.getName()).collect(Collectors.toList());
			assertTrue(names.stream().anyMatch(n -> n.endsWith("tables/only1.sql")), names.toString());
			assertTrue(names.stream().anyMatch(n -> n.endsWith("tables/both_t.sql")), names.toString());
		}
	}

	@Test
	void artifactOutUnderTheCurrentFolder() {
		// The relative folder resolves under the current folder, and the artifact is named after
		// both connections.
		diff("diff -source s1 -target s2 -artifact-out out");
		assertTrue(Files.exists(cwd.resolve("out/diff_S1_S2_artifact.zip")));
	}

	@Test
	void artifactOutOutsideTheCurrentFolder() throws Exception {
		// A path that climbs out of the current folder is refused, and the check shows nothing was
		// created beside it.
		String out = diff("diff -source s1 -target s2 -artifact-out ../elsewhere");
		assertTrue(out.contains("The artifact output folder must be inside the current folder"), out);
		assertFalse(Files.exists(cwd.resolveSibling("elsewhere")));
	}

	@Test
	void currentConnectionIsTheTarget() throws Exception {
		// Without -target, the connection opened by connect -name in the same script is used as
		// the target.
		assertTrue(diff("connect -name s2\ndiff -source s1").contains("Diff complete"));
		assertEquals(1, zips(cwd).size());
	}

	/** The open sessions of s1 and s2 on the test database. */
	private static int sessions() throws Exception {
		// Uses a separate JDBC session as system, so the count is not disturbed by the sessions
		// being measured.
		try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:system/oracle" + URL);
				ResultSet rs = c.createStatement()
						.executeQuery("select count(*) from information_schema.sessions where user_name in ('S1', 'S2')")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void namedConnectionsAreClosedAfterwards() throws Exception {
		// One successful run and one refused run both come before the second count, so connections
		// opened by name must be closed on the error path too.
		int before = sessions();
		assertTrue(diff("diff -source s1 -target s2").contains("Diff complete"));
		diff("diff -source s1 -target s2 -artifact-out ../elsewhere");
		assertEquals(before, sessions());
		// The current connection, the target when none is named, stays open.
		String out = diff("connect -name s2\ndiff -source s1\nselect count(*) from only2;");
		// The select after the diff only succeeds if the current connection survived the diff.
		assertTrue(out.contains("Diff complete") && !out.toLowerCase().contains("closed"), out);
	}

	@Test
	void noTargetAndNoConnection() {
		// The fresh context from run has no connection, and no -target is given.
		assertTrue(diff("diff -source s1").contains("No target given and no current connection"));
	}

	@Test
	void sourceNotSaved() {
		assertTrue(diff("diff -source nosuch -target s2").contains("Saved connection nosuch not found"));
	}

	@Test
	void sameConnectionOnBothSides() throws Exception {
		// The command refuses before writing anything, so no zip appears.
		assertTrue(diff("diff -source s1 -target s1").contains("Source and target are the same connection"));
		assertEquals(0, zips(cwd).size());
	}

	@Test
	void helpDiff() {
		String out = run("help diff");
		assertTrue(out.contains("-artifact-out: A folder under the current folder"), out);
	}
}
