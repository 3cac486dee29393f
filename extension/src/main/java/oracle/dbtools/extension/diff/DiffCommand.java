/*
 * Implements the diff command (abbreviated di): it parses a required source saved connection, an
 * optional target saved connection, an optional artifact output path and verbose and debug flags,
 * then hands both connections and their schemas to SchemaDiffProcessor. When no target is named it
 * uses the session's current connection, and it stops with a message if that connection is missing
 * or closed. Failures are printed through MessagesUtils, with a DiffProcessingException supplying
 * its own message key. Once the prefix matches, the command is reported as handled, even after a
 * failure. The same class is the service registered for discovery, supplying name, version,
 * description and help.
 */
package oracle.dbtools.extension.diff;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.extension.diff.exceptions.DiffProcessingException;
import oracle.dbtools.extension.utils.MessagesUtils;
import oracle.dbtools.extension.utils.SqlclUtils;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.Connected;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.completer.NamedConnectionsCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.OptionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.database.SavedConnectionExists;

/**
 * Acts both as the parsed-command listener that runs diff and, because getCommandListener returns
 * its own class, as the SQLCLService named in module-info.
 */
public class DiffCommand extends ParsedCommandListener implements IHelp, SQLCLService, Connected {

    private static final String COMMAND_HELP_PATH = "oracle.dbtools.extension.diff.Help";

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        // Either spelling is tested as a prefix of the lowered, trimmed text; returning false
        // leaves commands that do not start with it to other listeners.
        if (!cmd.getLoweredTrimmedSQL().startsWith(DiffOptions.BASE_COMMAND) && !cmd.getLoweredTrimmedSQL().startsWith(DiffOptions.BASE_COMMAND_S)) {
            return false;
        }
        // Only the connections opened here by name are closed at the end, not the current one.
        Connection conn1 = null;
        Connection conn2 = null;
        // Set only once a target was opened by name, so the finally block knows conn2 was opened
        // here and may be closed.
        boolean namedTarget = false;
        try {

            String source = parsedCommand.getOptionValue(DiffOptions.Symbol.SOURCE);
            String destination = parsedCommand.getOptionValue(DiffOptions.Symbol.TARGET);
            // Fixed to true; no option turns artifact generation off.
            boolean generateArtifact = true;
            String artifactOutOpt = parsedCommand.getOptionValue(DiffOptions.Symbol.ARTIFACT_OUT);
            boolean isVerbose = parsedCommand.isFlagSet(DiffOptions.Symbol.VERBOSE);
            boolean isDebug = parsedCommand.isFlagSet(DiffOptions.Symbol.DEBUG);

            MessagesUtils.printVerboseMessage(ctx, isVerbose, "DIFF_INFO_CONNECTING");
            // A non-blank target names a saved connection to open; otherwise the session's current
            // connection is the one compared against the source.
            if (destination != null && !destination.isBlank()) {
                conn2 = SqlclUtils.connectNamed(destination);
                namedTarget = true;
            } else {
                conn2 = ctx.getCurrentConnection();
                if (conn2 == null || conn2.isClosed()) {
                    MessagesUtils.printMessage(ctx, MessagesUtils.Level.INFO, "DIFF_ERROR_NO_CURRENT_CONNECTION");
                    return true;
                }
            }
            String schema2 = conn2.getSchema(); // may be null
            conn1 = SqlclUtils.connectNamed(source);
            String schema1 = conn1.getSchema();
            // For example, schemas HR and HR_DEV give diff_HR_vs_HR_DEV; a null schema appears as
            // the text null.
            String projectName = "diff_" + schema1 + "_vs_" + schema2;

            // Each run gets a fresh temporary directory with the diff_project_ prefix to hold the
            // project.
            Path projectDir = Files.createTempDirectory("diff_project_");
            // No log file path is passed to the processor.
            Path logPath = null;
            // A blank or missing artifact-out gives a null path.
            Path artifactOutPath = (artifactOutOpt != null && !artifactOutOpt.isBlank())
                    ? Paths.get(artifactOutOpt)
                    : null;

            // Run processor
            new SchemaDiffProcessor().run(
                    ctx, conn1, conn2, schema1, schema2,
                    projectName, projectDir, logPath,
                    generateArtifact, artifactOutPath,
                    isVerbose, isDebug
            );

        } catch (DiffProcessingException dpe) {
            // isDebug is scoped to the try block, so the flag is read again before printing.
            boolean dbg = parsedCommand.isFlagSet(DiffOptions.Symbol.DEBUG);
            MessagesUtils.printException(ctx, dbg, dpe.getMessageKey(), dpe);
        } catch (Exception e) {
            boolean dbg = parsedCommand.isFlagSet(DiffOptions.Symbol.DEBUG);
            MessagesUtils.printException(ctx, dbg, "DIFF_ERROR_FAILED", e);
        } finally {
            // Both are closed, the source even when closing the target fails; close errors are dropped.
            try (Connection source = conn1; Connection target = namedTarget ? conn2 : null) {
            } catch (SQLException ignore) {
            }
        }

        // Reached after success and after a caught failure alike, so the command counts as handled
        // either way.
        return true;
    }

    @Override
    public Optional<String> getHelp(ScriptRunnerContext ctx, String callerFlag) {
        // Builds help pages from the same option type used for parsing and picks the page for the
        // caller's flag.
        return createHelpPages(ctx, createType()).get(callerFlag);
    }

    @Override
    public boolean needsConnection() {
        return false; // connections are opened in handleEvent
    }

    @Override
    public Class<? extends CommandListener> getCommandListener() {
        return getClass();
    }

    @Override
    public String getExtensionDescription() {
        return Messages.getString(Messages.EXT_DESC);
    }

    @Override
    public String getExtensionName() {
        return Messages.getString(Messages.EXT_NAME);
    }

    @Override
    public String getExtensionVersion() {
        return Messages.getString(Messages.SQLclVersion_VERSION);
    }

    @Override
    public String getCommand() {
        return DiffOptions.BASE_COMMAND;
    }

    @Override
    public boolean isSqlPlus() {
        return false;
    }

    @Override
    public String getDescription() {
        return Messages.getString(Messages.EXT_DESC);
    }

    @Override
    public void beginEvent(Connection conn,
                           ScriptRunnerContext ctx,
                           ISQLCommand cmd) {
        // no-op
    }

    @Override
    public void endEvent(Connection conn,
                         ScriptRunnerContext ctx,
                         ISQLCommand cmd) {
        // no-op
    }

    @Override
    public boolean requiresDatabase(Connection conn, ScriptRunnerContext context) {
        // Defers to the parent class; needsConnection already reports that no open connection is
        // needed up front.
        return super.requiresDatabase(conn, context);
    }

    @Override
    protected Type createType() {
        // Only source is required; both connection options go through SavedConnectionExists and
        // complete from named connections, and verbose and debug are flags that default to false.
        // USE_EXISTING_PROJECT from DiffOptions is not registered here.
        return Factory.type(DiffOptions.Symbol.DIFF)
                .abbrevs(DiffOptions.BASE_COMMAND_S)
                .add(
                        Factory.option(DiffOptions.Symbol.SOURCE)
                                .required()
                                .transformer(new SavedConnectionExists())
                                .completer(new NamedConnectionsCompleter())
                                .build()
                )
                .add(
                        Factory.option(DiffOptions.Symbol.TARGET)
                                .transformer(new SavedConnectionExists())
                                .completer(new NamedConnectionsCompleter()) // named connection suggestions
                                .build()
                )
                // Optional output path for the generated artifact
                .add(
                        Factory.option(DiffOptions.Symbol.ARTIFACT_OUT)
                                .build()
                )
                // Flags
            .add(
                Factory.option(DiffOptions.Symbol.VERBOSE).flag().defaultValue(Boolean.FALSE).build()
            )
            .add(
                Factory.option(DiffOptions.Symbol.DEBUG).flag().defaultValue(Boolean.FALSE).build()
            )
                 .build();
    }

}
