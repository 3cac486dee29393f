package oracle.dbtools.raptor.scheduler.job;

import java.text.ParseException;

import oracle.dbtools.raptor.scheduler.exceptions.InvalidJobException;

import org.apache.logging.log4j.core.util.CronExpression;

/**
 * A job of the shell's scheduler: its name, when it runs (a Quartz cron expression: seconds,
 * minutes, hours, day of month, month, day of week), the saved connection it runs on and its
 * payload, the shell commands it runs.
 */
public class Job {
    private final String name;
    private final String cron;
    private final String connection;
    private final String payload;

    public Job(String name, String cron, String connection, String payload) throws InvalidJobException {
        if (name == null || !name.matches("[\\w$#.-]+")) {
            throw new InvalidJobException("Invalid job name: " + name);
        }
        if (cron == null || !CronExpression.isValidExpression(cron)) {
            throw new InvalidJobException("Invalid cron expression for " + name + ": " + cron);
        }
        if (payload == null || payload.isBlank() || payload.contains("\t") || (connection != null && connection.contains("\t"))) {
            throw new InvalidJobException("Invalid payload for " + name);
        }
        this.name = name;
        this.cron = cron;
        this.connection = connection == null || connection.isBlank() ? null : connection;
        this.payload = payload;
    }

    public String getName() {
        return name;
    }

    public String getCron() {
        return cron;
    }

    /** The saved connection the payload runs on, or null. */
    public String getConnection() {
        return connection;
    }

    public String getPayload() {
        return payload;
    }

    /** The cron expression, parsed. */
    public CronExpression getCronExpression() {
        try {
            return new CronExpression(cron);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }
}
