/*
 * Keeps the scheduler's jobs in a tab-separated text file, one job a line. loadJobs parses each
 * line into a validated Job. addJob reloads every job, drops any job of the same name and appends
 * the new one. It then hands the list to save, which rewrites the whole file through a temporary
 * sibling.
 */
package oracle.dbtools.raptor.scheduler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.scheduler.exceptions.InvalidJobException;
import oracle.dbtools.raptor.scheduler.job.Job;

/**
 * The scheduler's jobs, one a line (name, cron, saved connection, payload, tab-separated, with
 * the payload's line breaks as \n), in jobs.tsv of the scheduler folder: the setting
 * SQL_SCHEDULER_HOME (system property sql.scheduler.home first), by default ~/.sqlshell/scheduler.
 */
public class SchedulerFile {
    private final Path file;

    public SchedulerFile() {
        this.file = home().resolve("jobs.tsv");
    }

    public static Path home() {
        // A set property, even a blank one, hides the environment variable; a null or blank result
        // falls back to the folder under user.home.
        String home = System.getProperty("sql.scheduler.home", System.getenv("SQL_SCHEDULER_HOME"));
        return home != null && !home.isBlank() ? Path.of(home) : Path.of(System.getProperty("user.home"), ".sqlshell", "scheduler");
    }

    public Path getFile() {
        return file;
    }

    public synchronized List<Job> loadJobs() throws IOException, InvalidJobException {
        List<Job> jobs = new ArrayList<>();
        // A missing file means no jobs yet, not an error.
        if (!Files.exists(file)) {
            return jobs;
        }
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank()) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so an empty last field still counts toward
            // the four.
            String[] f = line.split("\t", -1);
            if (f.length != 4) {
                throw new InvalidJobException("Invalid scheduler line: " + line);
            }
            // One bad line fails the whole load, since Job's constructor throws
            // InvalidJobException; an empty connection field becomes null there.
            jobs.add(new Job(f[0], f[1], f[2], f[3].replace("\\n", "\n").replace("\\\\", "\\")));
        }
        return jobs;
    }

    /** Adds the job, replacing a job of the same name. */
    public synchronized void addJob(Job job) throws IOException, InvalidJobException {
        List<Job> jobs = loadJobs();
        jobs.removeIf(j -> j.getName().equals(job.getName()));
        jobs.add(job);
        save(jobs);
    }

    private void save(List<Job> jobs) throws IOException {
        Files.createDirectories(file.getParent());
        StringBuilder sb = new StringBuilder();
        for (Job j : jobs) {
            // A null connection is written as an empty field, which loadJobs reads back as null.
            sb.append(j.getName()).append('\t').append(j.getCron()).append('\t')
                    .append(j.getConnection() == null ? "" : j.getConnection()).append('\t')
                    .append(j.getPayload().replace("\\", "\\\\").replace("\n", "\\n")).append('\n');
        }
        Path tmp = file.resolveSibling("jobs.tsv.tmp");
        // Writing a sibling file and moving it over with ATOMIC_MOVE leaves readers the old or the
        // new file, never a partial one.
        Files.writeString(tmp, sb.toString(), StandardCharsets.UTF_8);
        Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }
}
