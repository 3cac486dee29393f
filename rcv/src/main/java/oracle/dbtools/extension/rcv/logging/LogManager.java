package oracle.dbtools.extension.rcv.logging;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

/**
 * Names the log files of the rcv commands: one per run, under the database's log folder, or the
 * agent's own log folder when no database is known.
 */
public final class LogManager {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");

    private LogManager() {
    }

    public static String getLogFile(String name, String dbUniqueName) {
        String dir = dbUniqueName == null
                ? String.join(File.separator, RCVCommandBase.getAgentBaseDirectory(), "logs")
                : RCVCommandBase.getLogDirectory(dbUniqueName);
        String file = String.join(File.separator, dir, name + "_" + LocalDateTime.now().format(STAMP) + ".log");
        Utils.createParentDirectoryForFile(file);
        return file;
    }

    public static WorkflowLogger getLogger(String logFile) {
        return new WorkflowLogger(logFile, false);
    }

    public static WorkflowLogger getQuietLogger(String logFile) {
        return new WorkflowLogger(logFile, true);
    }
}
