package oracle.dbtools.extension.rcv.models.jobs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.raptor.scheduler.SchedulerFile;
import oracle.dbtools.raptor.scheduler.exceptions.InvalidJobException;
import oracle.dbtools.raptor.scheduler.job.Job;

/**
 * A scheduled rcv job of a database: its scheduler job runs an rcv command on the database's
 * saved rcv connection every interval (hours or days) from a start hour.
 */
public class FleetAgentJob {
    private static final Pattern HOURS = Pattern.compile("0 0 (\\d+)/(\\d+) \\* \\* \\?");
    private static final Pattern DAYS = Pattern.compile("0 0 (\\d+) \\*/(\\d+) \\* \\?");

    private final String dbUniqueName;
    private final JobType type;
    private final int defaultInterval;
    private final TimeUnit timeUnit;
    private final boolean localOnly;
    private final String payload;

    FleetAgentJob(String dbUniqueName, JobType type, int defaultInterval, TimeUnit timeUnit, boolean localOnly, String payload) {
        this.dbUniqueName = dbUniqueName;
        this.type = type;
        this.defaultInterval = defaultInterval;
        this.timeUnit = timeUnit;
        this.localOnly = localOnly;
        this.payload = payload;
    }

    public String getJobName() {
        return FleetAgentContext.getJobName(dbUniqueName, type);
    }

    public int getDefaultInterval() {
        return defaultInterval;
    }

    public boolean isLocalOnly() {
        return localOnly;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    /** The scheduler's job of this name, or null. */
    public Job getCurrentJob(SchedulerFile schedulerFile) {
        try {
            return schedulerFile.loadJobs().stream().filter(j -> j.getName().equals(getJobName())).findFirst().orElse(null);
        } catch (InvalidJobException e) {
            throw Result.schedulerLoadJobsSyntaxError();
        } catch (IOException e) {
            return null;
        }
    }

    /** The job's start and interval, or null when its cron is not one this class writes. */
    public static int[] getSchedule(Job job, TimeUnit timeUnit) {
        Matcher m = (timeUnit == TimeUnit.HOURS ? HOURS : DAYS).matcher(job.getCron());
        return m.matches() ? new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))} : null;
    }

    /**
     * A job every interval hours (from the start hour) or every interval days (at the start hour);
     * start defaults to 0 and interval to the default one.
     */
    public Job createJob(Integer start, Integer interval) {
        int every = interval == null ? defaultInterval : interval;
        int from = start == null ? 0 : start;
        if (payload == null) {
            throw Result.invalidOptionException("Jobs of type " + type + " cannot be scheduled.");
        }
        if (every < 1 || every > timeUnit.getMaxInterval()) {
            throw Result.invalidOptionException(String.format("The interval must be between 1 and %d (%s), not %d.",
                    timeUnit.getMaxInterval(), timeUnit.name().toLowerCase(), every));
        }
        if (from < 0 || from > 23) {
            throw Result.invalidOptionException("The start must be an hour between 0 and 23, not " + from + ".");
        }
        String cron = timeUnit == TimeUnit.HOURS ? "0 0 " + from + "/" + every + " * * ?"
                : "0 0 " + from + " */" + every + " * ?";
        try {
            return new Job(getJobName(), cron, FleetAgentContext.getConnectionName(dbUniqueName), payload);
        } catch (InvalidJobException e) {
            throw Result.schedulerJobSyntaxError(getJobName());
        }
    }

    /** The newest log of the rcv command the job runs. */
    public Optional<Path> getLastExecutedLog() {
        if (payload == null) {
            return Optional.empty();
        }
        List<String> words = List.of(payload.split(" "));
        String prefix = (words.get(1) + "_" + words.get(2) + "_").toLowerCase();
        Path dir = Paths.get(RCVCommandBase.getLogDirectory(dbUniqueName));
        if (!Files.isDirectory(dir)) {
            return Optional.empty();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.getFileName().toString().startsWith(prefix)).max(Comparator.comparing(Path::toString));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
