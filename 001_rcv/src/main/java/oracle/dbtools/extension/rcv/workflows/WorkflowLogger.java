package oracle.dbtools.extension.rcv.workflows;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A workflow's log: every message goes to its log file; INFO and above also to the screen (the
 * output of the shell's current context) unless the logger is quiet.
 */
public class WorkflowLogger {
    private final String logFile;
    private final Logger logger;

    public WorkflowLogger(String logFile, boolean quiet) {
        this.logFile = logFile;
        this.logger = Logger.getLogger("rcv." + logFile + (quiet ? ".quiet" : ""));
        synchronized (logger) {
            if (logger.getHandlers().length == 0) {
                logger.setUseParentHandlers(false);
                logger.setLevel(Level.ALL);
                if (logFile != null) {
                    try {
                        FileHandler file = new FileHandler(logFile, true);
                        file.setFormatter(new SimpleFormatter());
                        file.setLevel(Level.ALL);
                        logger.addHandler(file);
                    } catch (IOException e) {
                        // no log file: the screen still gets the messages
                    }
                }
                if (!quiet) {
                    logger.addHandler(new ScreenHandler());
                }
            }
        }
    }

    public void log(Level level, String message) {
        logger.log(level, message);
    }

    public void info(String message) {
        logger.log(Level.INFO, message);
    }

    public String getLogFile() {
        return logFile;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Writes INFO and above, message text only, where the shell prints. */
    private static class ScreenHandler extends Handler {
        ScreenHandler() {
            setLevel(Level.INFO);
        }

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            ScriptRunnerContext ctx = ScriptRunnerContext.getCurrentContext();
            if (ctx != null) {
                ctx.writeln(record.getMessage());
            } else {
                System.out.println(record.getMessage());
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
