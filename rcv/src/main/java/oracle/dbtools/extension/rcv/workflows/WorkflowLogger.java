package oracle.dbtools.extension.rcv.workflows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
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
                    logger.addHandler(new FileAppendHandler(logFile));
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

    /** Appends each record to the log file, which stays closed in between. */
    private static class FileAppendHandler extends Handler {
        private final Path file;

        FileAppendHandler(String file) {
            this.file = Paths.get(file);
            setFormatter(new SimpleFormatter());
            setLevel(Level.ALL);
        }

        @Override
        public synchronized void publish(LogRecord record) {
            try {
                Files.writeString(file, getFormatter().format(record), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                // no log file: the screen still gets the messages
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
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
