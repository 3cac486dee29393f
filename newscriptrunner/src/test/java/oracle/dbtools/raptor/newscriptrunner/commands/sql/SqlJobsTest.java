/*
 * Runs connect, DDL, DML, query, bind variable and script lines through a ScriptExecutor and
 * checks the printed text, along with SqlCli and SqlClCommandsRunner. The database files and saved
 * connections live in one temporary folder shared by the class. Each test uses its own service
 * name so their data stay apart, and every test ends with a disconnect.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.cmdline.SqlCli;
import oracle.dbtools.runner.SqlClCommandsRunner;

/**
 * The connection and SQL jobs, typed into the shell as a user would, on the database stand-in in
 * a temporary folder (each test its own service). The host in the URLs is never contacted.
 */
class SqlJobsTest {

    @TempDir
    static Path home;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ScriptRunnerContext ctx = new ScriptRunnerContext();
    private final ScriptExecutor executor = new ScriptExecutor(ctx, CommandRegistry.standard());

    @BeforeAll
    static void standIn() {
        // JVM-wide properties, set once for all tests in the class.
        System.setProperty("oracle.standin.home", home.resolve("db").toString());
        System.setProperty("sql.connections.home", home.resolve("connections").toString());
    }

    /** Closes the databases, so that the temporary folder can go. */
    @AfterEach
    void disconnect() {
        run("disconnect");
    }

    /**
     * Unlike ShellTest, the buffer is reset here, so each call returns only its own output.
     */
    private String run(String script) {
        out.reset();
        ctx.setOutputStream(out);
        executor.run(script);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** As the admin, creates user hr with a table of two rows on the service. */
    private String hrWithTable(String service) {
        // The admin creates hr, then the script reconnects as hr so the table belongs to that
        // user; the varchar2(5) column is widened to 10 before the inserts.
        return run("connect system/oracle@dbhost:1521/" + service + "\ncreate user hr identified by hr;\n"
                + "connect hr/hr@dbhost:1521/" + service + "\ncreate table t (id number, name varchar2(5));\n"
                + "alter table t modify (name varchar2(10));\n"
                + "insert into t values (1, 'one');\ninsert into t values (20, 'two');");
    }

    @Test
    void createUserTableAndSelect() {
        String setup = hrWithTable("jobs");
        assertTrue(setup.contains("User HR created.") && setup.contains("Table T created.")
                && setup.contains("Table T altered."), setup);
        assertTrue(setup.contains("1 row inserted."), setup);
        String columns = run("select id, name from t order by id;");
        // Column widths follow the widest value or header: ID is two wide because of 20, and NAME
        // is four.
        assertEquals("ID NAME\n-- ----\n 1 one\n20 two\n\n2 rows selected.\n", columns.replace("\r", ""));
        String csv = run("set sqlformat csv\nselect id, name from t order by id;");
        assertTrue(csv.contains("\"ID\",\"NAME\"\n1,\"one\"\n20,\"two\"\n"), csv);
        // With feedback 3, the two rows stay under the threshold, so no count is printed; csv from
        // the line before still applies.
        assertTrue(run("set feedback 3\nselect * from t;").contains("20,\"two\"")
                && !out.toString().contains("rows selected"), out.toString());
        // Feedback off hides the insert message; the row it adds makes the next count 3.
        assertFalse(run("set feedback off\ninsert into t values (3, 'x');").contains("inserted"));
        // Feedback only prints the count without the rows.
        assertEquals("3 rows selected.\n", run("set feedback only\nselect * from t;").replace("\r", ""));
    }

    @Test
    void feedbackWithSqlId() {
        run("connect system/oracle@dbhost:1521/sqlid");
        String output = run("set feedback on sql_id\nselect * from dual;\nselect 'Slavik' from dual;");
        // Each SQL_ID line follows the row count of its own statement.
        assertTrue(output.contains("1 row selected.\nSQL_ID: a5ks9fhw2v9s1\n"), output);
        assertTrue(output.contains("1 row selected.\nSQL_ID: 29schpgjyfxux\n"), output);
        // Unlike SET FEEDBACK SQL_ID in ShellTest, setting feedback.sql_id does not turn feedback
        // back on, so no SQL_ID line appears.
        assertFalse(run("set feedback off\nset feedback.sql_id on\nselect * from dual;").contains("SQL_ID"));
    }

    @Test
    void ddlFeedbackWithComment() {
        run("connect system/oracle@dbhost:1521/ddl");
        // A comment between keywords still yields the DDL message with the table name.
        assertEquals("Table T3 created.\n", run("create/* x */table t3 (a number);").replace("\r", ""));
    }

    @Test
    void wrongPasswordLeavesShellRunning() {
        String output = run("connect system/wrong@dbhost:1521/pwd\nconnect system/oracle@dbhost:1521/pwd\n"
                + "select user u from dual;");
        // The failed login reports ORA-01017, and the next connect and query still run.
        assertTrue(output.contains("ORA-01017"), output);
        assertTrue(output.contains("SYSTEM"), output);
    }

    @Test
    void connectForms() throws Exception {
        // One descriptor under two aliases, with a comment line the parser must strip.
        Files.writeString(home.resolve("tnsnames.ora"), "# aliases\nmydb.world, mydb2 =\n (DESCRIPTION =\n"
                + "  (ADDRESS = (PROTOCOL = TCP)(HOST = dbhost)(PORT = 1521))\n  (CONNECT_DATA = (SERVICE_NAME = forms)))\n");
        // Cleared in finally so later tests resolve no aliases through it.
        System.setProperty("oracle.net.tns_admin", home.toString());
        try {
            // Four connect forms reach the same service: an alias, a JDBC URL with the service in
            // upper case, host/service without a port, and the second alias with an extra domain.
            String output = run("connect system/oracle@mydb\ncreate table a (x number);\n"
                    + "connect system/oracle@jdbc:oracle:thin:@//dbhost:1521/FORMS\nselect count(*) c from a;\n"
                    + "connect system/oracle@dbhost/forms\nselect count(*) c from a;\n"
                    + "connect system/oracle@mydb2.other\nselect count(*) c from a;");
            // split with -1 gives one piece more than there are matches: four "Connected." lines
            // make five pieces.
            assertEquals(4, output.split("Connected\\.", -1).length - 1, output);
            assertEquals(3, output.split("1 row selected\\.", -1).length - 1, output);
        } finally {
            System.clearProperty("oracle.net.tns_admin");
        }
    }

    @Test
    void saveDisconnectAndConnectByName() {
        hrWithTable("saved");
        String output = run("connect -save hr1 hr/hr@dbhost:1521/saved\ndisconnect\nselect * from t;\n"
                + "connect -name hr1\nselect count(*) n from t;\nconnect -name nosuch");
        // After disconnect the query fails with SP2-0640; connect -name then reuses the saved hr1
        // details.
        assertTrue(output.contains("Disconnected.\nSP2-0640: Not connected"), output);
        assertTrue(output.contains("N\n-\n2"), output);
        assertTrue(output.contains("Saved connection nosuch not found"), output);
    }

    @Test
    void cdThenRunScripts() throws Exception {
        hrWithTable("cd");
        Path dir = Files.createDirectories(home.resolve("scripts"));
        Files.writeString(dir.resolve("script.sql"), "select name from t\nwhere id = 20;\n");
        // Both @script.sql and START script without its extension resolve against the cd folder,
        // so "two" appears twice.
        String output = run("cd " + dir + "\n@script.sql\nstart script");
        assertEquals(2, output.split("two", -1).length - 1, output);
        assertTrue(run("cd nosuch").contains("does not exist"));
        run("connect -save hrcd hr/hr@dbhost:1521/cd");
        PrintStream stdout = System.out;
        ByteArrayOutputStream cli = new ByteArrayOutputStream();
        System.setOut(new PrintStream(cli, true, StandardCharsets.UTF_8));
        try {
            // SqlCli connects with the saved hrcd, runs the script path and, with empty input,
            // returns 0.
            assertEquals(0, SqlCli.run(new String[] { "-name", "hrcd", "@" + dir.resolve("script.sql") },
                    new BufferedReader(new StringReader(""))));
        } finally {
            System.setOut(stdout);
        }
        assertTrue(cli.toString(StandardCharsets.UTF_8).contains("two"), cli.toString());
        run("connect system/oracle@dbhost:1521/cd\nshutdown");
    }

    @Test
    void bindVariables() {
        run("connect system/oracle@dbhost:1521/binds");
        String output = run("var tab varchar2(30)\nvar n number\nexec :tab := 'DU' || 'AL'\n"
                + "begin\n  :n := 40 + 2;\nend;\n/\nselect :tab t, :n n from dual;\nselect :nosuch from dual;");
        assertTrue(output.contains("PL/SQL procedure successfully completed."), output);
        assertTrue(output.contains("DUAL 42"), output);
        assertTrue(output.contains("Bind variable \"NOSUCH\" not declared"), output);
        // EXEC and a block that read and assign the same variable keep what they assigned.
        output = run("exec :n := :n + 46\nbegin\n  :n := :n * 2;\nend;\n/\nselect :n n from dual;");
        // Trace: n starts at 42, EXEC makes it 42 + 46 = 88, and the block doubles it to 176.
        assertTrue(output.contains("N\n---\n176\n"), output);
        output = run("begin :n := 1; :n := 176; end;\n/\nselect :n n from dual;");
        // The last of two assignments in one block wins.
        assertTrue(output.contains("N\n---\n176\n"), output);
    }

    @Test
    void commandsRunnerCapturesOutput() {
        run("connect system/oracle@dbhost:1521/runner");
        // Set directly as a context property, the csv format applies to the runner's queries too.
        ctx.putProperty("sqlformat", "csv");
        // The runner shares ctx and its current connection and returns what the two queries print.
        String captured = SqlClCommandsRunner.builder().context(ctx).connection(ctx.getCurrentConnection()).build()
                .run("select 'a' x from dual;\nselect 1 y from dual;");
        assertTrue(captured.contains("\"X\"\n\"a\"") && captured.contains("\"Y\"\n1"), captured);
        assertFalse(run("").contains("\"X\""));
    }
}
