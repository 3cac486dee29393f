package oracle.dbtools.extension.utils;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Objects;

import oracle.dbtools.core.connections.util.ConnectionsSupport;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.runner.SqlClCommandsRunner;

/**
 * SQLcl project utilities (no prompt handling).
 *<p>
 * Responsibilities:
 * - Provide a minimal façade around SQLcl project DSL via {@link SqlClCommandsRunner}.
 * - Execute canned project commands (init, export, stage, gen-artifact).
 * - Centralize ScriptRunnerContext↔SQLcl session sync so "cd" works consistently.
 * - Outside methods should not care about connector internals!
 */
public final class SqlclUtils {

    private SqlclUtils() {}

    // -----------------------------
    // Session / Context management
    // -----------------------------

    /**
     * Create a SqlClCommandsRunner pinned to the provided connection.
     * This sets the ScriptRunnerContext's current connection and also the base connection,
     * so subsequent calls like "cd" happen inside the correct JDBC session.
     *
     * @param ctx ScriptRunnerContext
     * @param conn JDBC connection
     * @return runner
     */
    public static SqlClCommandsRunner newRunner(ScriptRunnerContext ctx, Connection conn) {

        Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(conn, "conn");

        // Ensure context sync so the helper cd picks this session
        ctx.setCurrentConnection(conn);
        // Both are replaced, so any connection previously held in ctx stops being the current or
        // base one for later commands.
        ctx.setBaseConnection(conn);

        // Clear the output stream wrapper property
        ctx.putProperty("output_stream_wrapper", null);

        // The runner shares ctx with the caller, so the connection settings above also apply to
        // anything else using this context.
        return SqlClCommandsRunner.builder()
                .context(ctx)
                .connection(conn)
                .build();
    }

    /**
     * Open a brand-new JDBC connection for a named connection from the default store.
     * Use this only if you explicitly want isolation
     *
     * @param connName saved connection name
     * @return the new connection
     * @throws SQLException if connecting fails
     */
    public static Connection connectNamed(String connName) throws SQLException {
        Objects.requireNonNull(connName, "connName");

        // A fresh connection is opened on every call and not kept here. The caller owns it and
        // must close it.
        return ConnectionsSupport.ofDefaultStore().openConnection(connName);
    }

    /**
     * Lightweight equality check for "same logical DB".
     * Compares lower-cased JDBC URL and current schema.
     *
     * @param a first connection
     * @param b second connection
     * @return true if URLs and schemas match
     */
    public static boolean isSameConnection(Connection a, Connection b) {

        // The same instance, including both null, counts as the same database without touching
        // metadata.
        if (a == b) return true;
        if (a == null || b == null) return false;

        try {
            DatabaseMetaData dma = a.getMetaData();
            DatabaseMetaData dmb = b.getMetaData();

            // A missing metadata object or URL becomes null, and two nulls compare equal. So two
            // connections with no URL and the same schema still match.
            String ua = safeLower(dma != null ? dma.getURL() : null);
            String ub = safeLower(dmb != null ? dmb.getURL() : null);

            // Comparison ignores case: URLs differing only in host case, with schemas HR and hr,
            // count as the same.
            String sa = safeLower(a.getSchema());
            String sb = safeLower(b.getSchema());

            return Objects.equals(ua, ub) && Objects.equals(sa, sb);

        } catch (SQLException ignored) {
            // If either connection cannot report its metadata or schema, they are treated as
            // different rather than propagating the error.
            return false;
        }
    }

    private static String safeLower(String s) {
        return s == null ? null : s.toLowerCase();
    }

    // -----------------------------
    // Low-level runner
    // -----------------------------

    /**
     * Run a single SQLcl command in an existing runner.
     * <p>We ensure the sqlcl cd is in the same flow of command that will do after => Sync</p>
     * @param runner the runner/session
     * @param projectRoot project root to "cd" into
     * @param sqlclStmt the SQLcl command
     * @return captured output
     */
    public static String run(SqlClCommandsRunner runner, Path projectRoot, String sqlclStmt) {

        Objects.requireNonNull(runner, "runner");
        Objects.requireNonNull(projectRoot, "projectRoot");
        Objects.requireNonNull(sqlclStmt, "sqlclStmt");

        // Ensure working dir + command in the same session (newline matters!)
        final String cd = "cd \"" + projectRoot + "\"\n";
        // The cd and the command are sent as one script so both run in the same session. Each must
        // end in a newline or they merge into one line, and a command already ending in one gets
        // no second. With root /w/p and "project stage" the script is cd "/w/p"\nproject stage\n.
        final String stmt = sqlclStmt.endsWith("\n") ? sqlclStmt : (sqlclStmt + "\n");

        return runner.run(cd + stmt);
    }

    // -----------------------------
    // Convenience DSL builders
    // -----------------------------

    /**
     * Initialize a new SQLcl project.
     * "-log -log-path &lt;path&gt;" is added when a log path is given and "-verbose" when requested.
     *
     * <p>Example result:</p>
     * <pre>
     * project init -name "DIFF_DEMO_SESSION" -schemas "HR" -log -log-path "&lt;path&gt;" -verbose
     * </pre>
     *
     * @param runner sqlcl session runner
     * @param projectRoot target folder
     * @param projectName internal project name
     * @param schema schema (target)
     * @param logFile optional file for -log (null => omit)
     * @param verbose add -verbose
     * @return stdout
     */
    public static String initProject(SqlClCommandsRunner runner,
                                     Path projectRoot,
                                     String projectName,
                                     String schema,
                                     Path logFile,
                                     boolean verbose) {

        final StringBuilder sb = new StringBuilder("project init");

        // A null or blank name leaves the -name flag out entirely. The same rule applies to
        // -schemas below.
        if (projectName != null && !projectName.isBlank()) {
            // Embedded quotes are backslash-escaped so they stay inside the quoted argument: a
            // name of My "X" becomes -name "My \"X\"".
            sb.append(" -name \"").append(escape(projectName)).append("\"");
        }
        if (schema != null && !schema.isBlank()) {
            sb.append(" -schemas \"").append(escape(schema)).append("\"");
        }

        // -log and -log-path are added together, and without a log file neither appears.
        if (logFile != null) {
                sb.append(" -log -log-path \"").append(logFile).append("\"");
        }

        if (verbose) {
            sb.append(" -verbose");
        }

        return run(runner, projectRoot, sb.toString());
    }

    /**
     * Export the whole schema.
     *
     * @param runner sqlcl session runner
     * @param projectRoot target folder
     * @param schema schema name to export
     * @return stdout
     */
    public static String exportSchema(SqlClCommandsRunner runner, Path projectRoot, String schema) {
        final StringBuilder sb = new StringBuilder("project export");

        if (schema != null && !schema.isBlank()) {
            // A blank schema yields plain "project export" with no -schemas flag.
            sb.append(" -schemas \"").append(escape(schema)).append("\"");
        }

        return run(runner, projectRoot, sb.toString());
    }

    /**
     * Stage project changes against a branch.
     *
     * @param runner sqlcl session runner
     * @param projectRoot project root folder
     * @param fromBranch the branch name to stage against
     * @param logFile optional target for -log-path (null => omit)
     * @param verbose add -verbose
     * @return stdout
     */
    public static String stageAgainstBranch(SqlClCommandsRunner runner,
                                            Path projectRoot,
                                            String fromBranch,
                                            Path logFile,
                                            boolean verbose) {

        final StringBuilder sb = new StringBuilder("project stage");

        // A null or blank branch leaves -branch-name out, so the command is just "project stage"
        // plus any log and verbose flags.
        if (fromBranch != null && !fromBranch.isBlank()) {
            sb.append(" -branch-name \"").append(escape(fromBranch)).append("\"");
        }

        if (logFile != null) {
                sb.append(" -log -log-path \"").append(logFile).append("\"");
        }

        if (verbose) {
            sb.append(" -verbose");
        }

        return run(runner, projectRoot, sb.toString());
    }

    /**
     * Generate a project artifact.
     * Example:
     * <pre>
     * project gen-artifact -name "HR" -format "zip" -verbose
     * </pre>
     *
     * @param runner sqlcl session runner
     * @param projectRoot target folder
     * @param name artifact name
     * @param version artifact version (currently not passed to the command)
     * @param format artifact format
     * @param outPath output path (currently not passed to the command)
     * @param logFile log path (currently not passed to the command)
     * @param verbose add -verbose
     * @return stdout
     */
    public static String generateArtifact(SqlClCommandsRunner runner,
                                          Path projectRoot,
                                          String name,
                                          String version,
                                          String format,
                                          Path outPath,
                                          Path logFile,
                                          boolean verbose) {

        StringBuilder sb =  new StringBuilder("project gen-artifact");

        // Only name, format and verbose reach the command, and blank values drop their flag.
        if (name != null && !name.isBlank()) {
            sb.append(" -name \"").append(escape(name)).append("\"");
        }

        if (format != null && !format.isBlank()) {
            sb.append(" -format \"").append(escape(format)).append("\"");
        }

        if (verbose) {
            sb.append(" -verbose");
        }

        return run(runner, projectRoot, sb.toString());
    }

    // -----------------------------
    // Small helpers
    // -----------------------------

    private static String escape(String s) {
        // Minimal escaping for double quotes
        return s == null ? "" : s.replace("\"", "\\\"");
    }
}
