/*
 * Runs asmcmd from the given Oracle home's bin folder as a SystemCommand with ORACLE_HOME set and
 * the stored logger, one asmcmd subcommand per public method.
 */
package oracle.dbtools.extension.rcv.models.systemcommands;

import java.io.File;
import java.util.logging.Logger;

/**
 * The asmcmd program of an Oracle home, for files in ASM disk groups (+DG/...).
 */
public class ASMCommand {
    private final String oracleHome;
    private final Logger logger;

    public ASMCommand(String oracleHome, Logger logger) {
        this.oracleHome = oracleHome;
        this.logger = logger;
    }

    private SystemCommand.ExecutionResult run(String... args) {
        // Builds [home/bin/asmcmd, args...]; e.g. fileExists("+DG/x") runs home/bin/asmcmd ls
        // +DG/x.
        String[] command = new String[args.length + 1];
        command[0] = String.join(File.separator, oracleHome, "bin", "asmcmd");
        System.arraycopy(args, 0, command, 1, args.length);
        return new SystemCommand().logger(logger).setEnvironmentVariable("ORACLE_HOME", oracleHome).run(command);
    }

    public boolean fileExists(String path) {
        // Any nonzero return code, whatever its cause, is read as the file being absent.
        return run("ls", path).getReturnCode() == 0;
    }

    public SystemCommand.ExecutionResult mkdir(String path) {
        return run("mkdir", "-p", path);
    }

    public SystemCommand.ExecutionResult rm(String path) {
        return run("rm", "-f", path);
    }

    /** Copies a local file into an ASM folder. */
    public SystemCommand.ExecutionResult kscopy(String source, String destinationDirectory) {
        return run("cp", source, destinationDirectory);
    }
}
