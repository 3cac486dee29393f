/*
 * Runs commands and copies files on one other node through the ssh and scp programs, always with
 * BatchMode=yes so neither program prompts for a password. Every result passes through check,
 * which turns an expired-password message in the output into SshPasswordExpired before the caller
 * sees the result. executeRcvCommand builds on both: it writes a script locally, creates the
 * script's folder on the node, copies the script to the same path and runs the sql shell there
 * with a saved connection name.
 */
package oracle.dbtools.extension.rcv.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.exceptions.SftpFileCopyException;
import oracle.dbtools.extension.rcv.exceptions.SshPasswordExpired;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.workflows.Result;

/**
 * Another node of the database, reached with the ssh and scp programs (batch mode: keys only).
 */
public class SshHelper {
    private final String host;
    private final Logger logger;

    public SshHelper(String host, Logger logger) {
        this.host = host;
        this.logger = logger;
    }

    public String getHost() {
        return host;
    }

    /**
     * The text is matched in any case anywhere in the output; a null output passes.
     */
    private SystemCommand.ExecutionResult check(SystemCommand.ExecutionResult result) {
        if (result.getOutput() != null && result.getOutput().toLowerCase().contains("password has expired")) {
            throw new SshPasswordExpired(host);
        }
        return result;
    }

    public SystemCommand.ExecutionResult execute(String command) {
        return check(new SystemCommand().logger(logger).run("ssh", "-o", "BatchMode=yes", host, command));
    }

    /**
     * Writes the rcv command into the script, copies the script to the node and runs it there with
     * the node's shell on the saved connection.
     */
    public SystemCommand.ExecutionResult executeRcvCommand(String connectionName, RCVCommand command, String scriptPath) {
        try {
            Utils.createParentDirectoryForFile(scriptPath);
            Files.writeString(Paths.get(scriptPath), command + System.lineSeparator() + "exit" + System.lineSeparator());
        } catch (IOException e) {
            throw Result.commandExecException("Failed to write " + scriptPath + ": " + e.getMessage());
        }
        // The remote folder must exist before scp can copy the script to the same path there.
        execute("mkdir -p " + new File(scriptPath).getParent());
        copy(scriptPath, scriptPath);
        // SQL_HOME is read on this machine but the path built from it runs on the node, so both
        // must keep the shell in the same place. Without SQL_HOME, sql is looked up on the node's
        // PATH.
        String sqlHome = System.getenv("SQL_HOME");
        String sql = sqlHome == null ? "sql" : String.join(File.separator, sqlHome, "bin", "sql");
        // For example, name rcvconn and script /tmp/x.sql give "sql -name rcvconn @/tmp/x.sql";
        // the exit line written into the script ends the session.
        return execute(sql + " -name " + connectionName + " @" + scriptPath);
    }

    public void copy(String source, String destination) {
        copy(source, destination, false);
    }

    /** Copies a file or folder to the node, keeping its modes when asked. */
    public void copy(String source, String destination, boolean preserve) {
        // -r lets the same call copy folders as well as files.
        List<String> args = new ArrayList<>(List.of("scp", "-o", "BatchMode=yes", "-r"));
        if (preserve) {
            args.add("-p");
        }
        args.add(source);
        args.add(host + ":" + destination);
        SystemCommand.ExecutionResult result = check(new SystemCommand().logger(logger).run(args));
        // check runs first, so an expired password raises its own exception rather than a copy
        // failure.
        if (result.getReturnCode() != 0) {
            throw new SftpFileCopyException("Failed to copy " + source + " to " + host + ": " + result.getOutput());
        }
    }
}
