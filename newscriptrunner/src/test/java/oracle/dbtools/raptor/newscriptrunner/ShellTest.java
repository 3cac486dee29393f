/*
 * Types shell lines into a ScriptExecutor over the standard command registry and checks what the
 * SET, SHOW, HELP, STORE and extension commands print. Output goes to an in-memory buffer. Any
 * text the registry does not handle lands in the fallback list, so an empty list shows every line
 * was taken as a command.
 */
package oracle.dbtools.raptor.newscriptrunner;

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
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.cmdline.SqlCli;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.NameSpace;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.EventsHandler;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.EventsHandler.EventType;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * The shell's jobs, each typed as a user would: the command text runs through the executor over
 * the standard registry, and the output is read back.
 */
class ShellTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ScriptRunnerContext ctx = new ScriptRunnerContext();
    private final List<String> fallback = new ArrayList<>();
    private final ScriptExecutor executor = new ScriptExecutor(ctx, CommandRegistry.standard())
            .fallback((conn, c, cmd) -> fallback.add(cmd.getSql()));

    /**
     * out is never reset, so each call returns everything the test has printed so far.
     */
    private String run(String script) {
        ctx.setOutputStream(out);
        executor.run(script);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void setFeedbackThenShow() {
        assertTrue(run("set feedback 10\nshow feedback").contains("FEEDBACK ON for 10 or more rows SQL_ID OFF"));
    }

    @Test
    void feedbackOffOnlyOn() {
        // feed is accepted as a short form of feedback.
        String output = run("set feedback off\nshow feedback\nset feedback only\nshow feedback\nset feed on\nshow feed");
        assertTrue(output.contains("feedback OFF SQL_ID OFF"), output);
        assertTrue(output.contains("feedback ONLY SQL_ID OFF"), output);
        assertTrue(output.contains("FEEDBACK ON for 1 or more rows SQL_ID OFF"), output);
    }

    @Test
    void feedbackSqlId() {
        // sql_id alone turns feedback back on at its default of 1 row.
        assertTrue(run("set feedback off\nset feedback sql_id\nshow feedback").contains("FEEDBACK ON for 1 or more rows SQL_ID ON"));
    }

    @Test
    void feedbackOutOfRange() {
        // The out-of-range 60000 is rejected and the earlier 7 stays.
        String output = run("set feedback 7\nset feedback 60000\nshow feedback");
        assertTrue(output.contains("Invalid feedback value 60000"), output);
        assertTrue(output.contains("FEEDBACK ON for 7 or more rows"), output);
    }

    @Test
    void setSeveralPairsWithFeedback() {
        // One SET takes several name-value pairs in either order; in the exact text, SHOW FEEDBACK
        // ends with a blank line while SHOW SQLFORMAT does not.
        String output = run("set sqlformat csv feedback 7\nshow feedback\nset feedback 9 sqlformat columns\nshow feedback\n"
                + "show sqlformat\nset sqlformat csv feedback off\nshow feedback\nshow sqlformat");
        assertEquals("FEEDBACK ON for 7 or more rows SQL_ID OFF\n\nFEEDBACK ON for 9 or more rows SQL_ID OFF\n\ncolumns\n"
                + "feedback OFF SQL_ID OFF\n\ncsv\n", output);
        // Nothing fell through to the fallback, so every word was parsed as part of a setting.
        assertEquals(List.of(), fallback);
    }

    @Test
    void showNameSpace() {
        String output = run("set feedback.sql_id on\nshow global");
        assertTrue(output.contains("feedback: FEEDBACK ON for 1 or more rows SQL_ID ON"), output);
    }

    @Test
    void unknownSettingGoesOn() {
        // An unknown setting is reported and the following lines still run as commands.
        String output = run("set nosuch 1\nset feedback 3\nshow feedback");
        assertTrue(output.contains("Setting nosuch was not found."), output);
        assertTrue(output.contains("FEEDBACK ON for 3 or more rows"), output);
        assertEquals(List.of(), fallback);
    }

    private enum WatchId implements Id { WATCH, WATCHED, OTHER }

    @Test
    void setFiresTheWatchersOfTheSettingsItDoesNotName() {
        List<String> events = new ArrayList<>();
        EventsHandler handler = EventsHandler.empty().filter(c -> true);
        for (EventType type : List.of(EventType.BEGIN_WATCHER, EventType.END_WATCHER, EventType.BEGIN_EVENT)) {
            // Each handler records its event type and the value it receives.
            handler = handler.with(type, (c, value) -> events.add(type + " " + value));
        }
        ctx.putService(Settings.class, Settings.builder(ctx).addNameSpace(NameSpace.builder(Factory.type(WatchId.WATCH)
                .add(Factory.option(WatchId.WATCHED).capability(SetCapability.builder().handler(handler).build()).build())
                .add(Factory.option(WatchId.OTHER).build()).build()).build()).build());
        // Setting a sibling option fires WATCHED's watcher events, begin then end, with a null
        // value.
        run("set watch.other 1");
        assertEquals(List.of("BEGIN_WATCHER null", "END_WATCHER null"), events);
        events.clear();
        // Setting WATCHED itself fires only its own event with the given value, and neither SET
        // printed anything.
        assertEquals("", run("set watch.watched 2"));
        assertEquals(List.of("BEGIN_EVENT 2"), events);
    }

    @Test
    void helpSetAndShow() {
        String output = run("help set\nhelp show feedback.sql_id");
        assertTrue(output.contains("SET changes a setting"), output);
        assertTrue(output.contains("set FEEDBACK\n"), output);
        assertTrue(output.contains("show FEEDBACK.SQL_ID\n\n\tPrints the SQL_ID"), output);
    }

    @Test
    void storeSetThenRunIt(@TempDir Path dir) {
        // CWD makes STORE and @ resolve s.sql inside the temporary folder.
        ctx.putProperty(ScriptRunnerContext.CWD, dir.toString());
        // STORE SET saves feedback 20 with sql_id, which running the file restores after set
        // feedback off.
        String output = run("set feedback 20 sql_id\nstore set s\nset feedback off\n@s.sql\nshow feedback");
        assertTrue(Files.exists(dir.resolve("s.sql")));
        assertTrue(output.endsWith("FEEDBACK ON for 20 or more rows SQL_ID ON\n\n"), output);
    }

    @Test
    void extensionCommandAndItsHelp() {
        // HELLO comes from HelloExtension; the second line lacks the required -name.
        String output = run("hello w -name ann -loud\nhello world\nhelp hello");
        assertTrue(output.contains("world ANN\n"), output);
        assertTrue(output.contains("Missing option -name"), output);
        assertTrue(output.contains("Says hello\n\nHELLO WORLD -name <name> [-loud]"), output);
    }

    @Test
    void sqlSpansLinesUntilTerminator() {
        // The fallback receives SQL without its ; or / terminator and keeps a block's inner
        // semicolons. It skips the commented drop table and gets the text after the closing
        // comment mark.
        run("select 1\nfrom dual;\nbegin\n  null;\nend;\n/\nshow feedback\n/*\ndrop table t;\n*/ nosuch command");
        assertEquals(List.of("select 1\nfrom dual", "begin\n  null;\nend;", "nosuch command"), fallback);
    }

    @Test
    void promptUntilExit() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // SqlCli prints to System.out, so it is swapped for a buffer and restored in finally.
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
        int code;
        try {
            code = SqlCli.run(new String[0], new BufferedReader(new StringReader("set feedback 4\nshow feedback\nexit 3\nshow feedback\n")));
        } finally {
            System.setOut(stdout);
        }
        String output = console.toString(StandardCharsets.UTF_8);
        assertEquals(3, code);
        // Two prompts precede the first output, and "rows" appears only once, so the SHOW after
        // exit 3 never ran.
        assertTrue(output.startsWith("SQL> SQL> FEEDBACK ON for 4 or more rows"), output);
        assertFalse(output.substring(output.indexOf("rows") + 1).contains("rows"), output);
    }
}
