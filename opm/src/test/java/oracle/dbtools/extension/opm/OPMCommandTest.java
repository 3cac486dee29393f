/*
 * Drives the opm command from end to end. Script text goes to a ScriptExecutor built on the
 * standard command registry, and the tests check what it writes. The one-time setup connects as
 * system and creates the opm user that the install test logs in as. Every run call first sets or
 * clears the feature property, so each test picks whether the command is enabled. The context is
 * an instance field, so a connection made in a test lasts only for that test's later lines and
 * calls.
 */
package oracle.dbtools.extension.opm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/** The opm jobs, typed into the shell with its standard commands and extensions. */
class OPMCommandTest {

	private static final String FLAG = "dbtools.feature.opm.extension";
	private static final String URL = "@localhost:1521/opm";

	@TempDir
	static Path home;

	private final ScriptRunnerContext ctx = new ScriptRunnerContext();

	@BeforeAll
	static void database() {
		// Sets the property to the JUnit temporary directory, which is filled for a static field
		// before @BeforeAll runs, ahead of the setup script.
		System.setProperty("oracle.standin.home", home.toString());
		// A throwaway instance is used because the method is static and run needs an instance
		// context.
		new OPMCommandTest().run(true, "connect system/oracle" + URL + "\ncreate user opm identified by opm;");
	}

	private String run(boolean flag, String script) {
		if (flag) {
			System.setProperty(FLAG, "true");
		} else {
			System.clearProperty(FLAG);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ctx.setOutputStream(out);
		// The executor's output lands in out because the context's stream was replaced just above.
		// run returns everything the script printed, decoded as UTF-8.
		new ScriptExecutor(ctx, CommandRegistry.standard()).run(script);
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void flagOffNoCommand() {
		assertFalse(run(false, "opm list").contains("app-log"));
	}

	@Test
	void listAndItsAbbreviation() {
		String line = "app-log\tApplication log\tA table for application log messages\n";
		String out = run(true, "opm list\nopm li");
		// Splitting with limit -1 gives one more piece than there are matches. A result of 2 means
		// the line was printed once for list and once for its abbreviation li.
		assertEquals(2, out.split(line, -1).length - 1, out);
		assertTrue(out.contains("country-codes\t") && out.contains("id-sequence\t"), out);
	}

	@Test
	void searchPrintsOnlyMatches() {
		// The second search must print nothing, so output that starts with app-log and names
		// neither other entry shows that only the sql match was printed.
		String out = run(true, "opm search sql\nopm search nothingmatches");
		assertTrue(out.startsWith("app-log\t"), out);
		assertFalse(out.contains("country-codes") || out.contains("id-sequence"), out);
	}

	@Test
	void installWhileConnected() throws Exception {
		String out = run(true, "connect opm/opm" + URL + "\nopm install country-codes");
		assertTrue(out.contains("Table COUNTRY_CODES created."), out);
		try (Statement s = ctx.getCurrentConnection().createStatement();
				ResultSet rs = s.executeQuery("select count(*) from country_codes")) {
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
		}
	}

	@Test
	void installUnknown() {
		assertTrue(run(true, "opm install unknown").contains("Not found in the artifact registry: unknown"));
	}

	@Test
	void installWithoutConnection() {
		// No connect comes before install here, and this test's context is fresh, so install runs
		// without a connection.
		assertTrue(run(true, "opm install app-log").contains("Not connected"));
	}
}
