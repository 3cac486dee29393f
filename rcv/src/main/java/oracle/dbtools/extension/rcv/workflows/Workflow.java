/*
 * Base for one rcv job: a subclass supplies run(), and runWithLock wraps it in a lock file whose
 * path comes from the subcommand and the database unique name. The job runs without a lock when no
 * name can be found. The unique name and the logger are both resolved lazily and cached in fields.
 * When no name was given, it is read from the connection, so the first call to getLogger or
 * getLockFileName fixes the log file. If the job throws a RuntimeException, the stack trace goes
 * to the log at FINE, the handleFailure hook runs, and the exception is rethrown.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.logging.LogManager;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * One rcv job, run on the current connection (or for a database named without one), with its own
 * log file and, by default, a lock file per subcommand and database.
 */
public abstract class Workflow<T> {
    private final RCVCommand.SubCommand subCommand;
    private final Connection conn;
    private final ScriptRunnerContext ctx;
    /**
     * Set by the name-based constructor; otherwise filled on the first getDbUniqueName call from
     * the connection. It stays null when there is neither, which turns locking off.
     */
    private String dbUniqueName;
    /**
     * Created on the first getLogger call unless setLogger has replaced it before then.
     */
    private WorkflowLogger logger;

    protected Workflow(RCVCommand.SubCommand subCommand, Connection conn, ScriptRunnerContext ctx) {
        this.subCommand = subCommand;
        this.conn = conn;
        this.ctx = ctx;
    }

    protected Workflow(RCVCommand.SubCommand subCommand, String dbUniqueName, ScriptRunnerContext ctx) {
        // The cast selects the Connection constructor, since a bare null would match both
        // constructors and not compile.
        this(subCommand, (Connection) null, ctx);
        this.dbUniqueName = dbUniqueName;
    }

    public abstract T run();

    /** Runs the workflow holding its lock file, if it has one. */
    public T runWithLock() {
        String lockFile = getLockFileName();
        try {
            // A null lock file name means no unique name is known, so the job runs unlocked;
            // otherwise FileLocker is handed the path, getLockTimeout() and run.
            return lockFile == null ? run() : new FileLocker(lockFile, getLockTimeout()).execute(this::run);
        } catch (RuntimeException e) {
            logException(e);
            handleFailure();
            throw e;
        }
    }

    public String getLockFileName() {
        String db = getDbUniqueName();
        // The lock file is named after the subcommand's string form inside that database's locks
        // directory; for example, a subcommand printing as BACKUP for database ORCL gives <locks
        // dir of ORCL>/BACKUP.lock.
        return db == null ? null : String.join(File.separator, RCVCommandBase.getLocksDirectory(db), subCommand + ".lock");
    }

    public int getLockTimeout() {
        return 10;
    }

    /**
     * Hook that runWithLock calls after a failure is logged and before the exception is rethrown;
     * it does nothing by default.
     */
    public void handleFailure() {
    }

    public void initState() {
    }

    public WorkflowLogger getLogger() {
        if (logger == null) {
            // The log file name is built from the lower-cased subcommand name and the unique name,
            // so this call may query the connection for the name as a side effect.
            logger = LogManager.getLogger(LogManager.getLogFile(subCommand.name().toLowerCase(), getDbUniqueName()));
        }
        return logger;
    }

    public void setLogger(WorkflowLogger logger) {
        this.logger = logger;
    }

    /** A logger writing to this workflow's log file only, for the workflows it starts. */
    public WorkflowLogger getQuietLogger() {
        // Shares the log file of getLogger(), creating that logger first if needed.
        return LogManager.getQuietLogger(getLogger().getLogFile());
    }

    public Connection getConnection() {
        return conn;
    }

    public ScriptRunnerContext getContext() {
        return ctx;
    }

    public Database getDatabase() {
        // Null when the workflow was built from a unique name alone; no database lookup happens
        // then.
        return conn == null ? null : RCVCommandBase.getDatabase(conn);
    }

    public String getDbUniqueName() {
        // A non-null result is cached and reused; a null result is asked for again on the next
        // call.
        if (dbUniqueName == null && conn != null) {
            dbUniqueName = RCVCommandBase.getDbUniqueName(conn);
        }
        return dbUniqueName;
    }

    public void logException(Throwable e) {
        logException(e, getLogger().getLogger());
    }

    public static void logException(Throwable e, Logger logger) {
        // A null logger is skipped. The whole trace is one FINE record, so through a
        // WorkflowLogger it reaches the log file but not the screen, whose handler takes INFO and
        // above.
        if (logger != null) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            logger.log(Level.FINE, trace.toString());
        }
    }

    /**
     * Builds a workflow from a parsed command or from values set by the caller.
     */
    public abstract static class Builder<B extends Builder<B>> {
        private final ParsedCommand command;
        private final Connection conn;
        private final ScriptRunnerContext ctx;

        protected Builder(ParsedCommand command, Connection conn, ScriptRunnerContext ctx) {
            this.command = command;
            this.conn = conn;
            this.ctx = ctx;
        }

        /**
         * For builders whose values are set directly; getParsedCommand then returns null.
         */
        protected Builder(Connection conn, ScriptRunnerContext ctx) {
            this(null, conn, ctx);
        }

        public ParsedCommand getParsedCommand() {
            return command;
        }

        public Connection getConnection() {
            return conn;
        }

        public ScriptRunnerContext getContext() {
            return ctx;
        }

        public abstract Workflow<?> build();

        /**
         * Returns this as the concrete builder type B, so chained calls in subclasses keep their
         * own type.
         */
        public abstract B self();
    }
}
