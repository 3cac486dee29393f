/*
 * command reads the daemon's pid first and then dispatches on the action. start launches a child
 * JVM with "-daemon run" and waits for that child to record its pid. run then loops once a second:
 * it reloads the jobs and launches each one whose cron time fell in the last interval, through
 * runJob. daemon.pid in the scheduler home is the state shared by the processes: run writes it,
 * and status, start and stop read it through runningPid.
 */
package oracle.dbtools.raptor.scheduler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.raptor.scheduler.job.Job;

/**
 * The shell's scheduler daemon (sql -daemon start|status|stop): a background process of the shell
 * that runs each job of the scheduler file when its cron expression falls due, feeding the job's
 * payload to a new shell (SQL_HOME/bin/sql, on the job's saved connection) and keeping its output
 * in logs/&lt;job&gt;_&lt;time&gt;.log of the scheduler folder.
 */
public final class SchedulerDaemon {
    /**
     * Log names have second resolution, so two runs of the same job within one second target the
     * same file, and the second run truncates it.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private SchedulerDaemon() {
    }

    private static Path pidFile() {
        return SchedulerFile.home().resolve("daemon.pid");
    }

    /** The pid of the running daemon. */
    public static Optional<Long> runningPid() {
        try {
            // A missing file (IOException), unparsable content (NumberFormatException) or a pid
            // whose process has ended all give an empty result.
            long pid = Long.parseLong(Files.readString(pidFile()).trim());
            return ProcessHandle.of(pid).filter(ProcessHandle::isAlive).map(ProcessHandle::pid);
        } catch (IOException | NumberFormatException e) {
            return Optional.empty();
        }
    }

    /** Runs sql -daemon &lt;action&gt;; returns the exit code. */
    public static int command(String action) throws IOException {
        Optional<Long> pid = runningPid();
        switch (action) {
        case "status":
            System.out.println(pid.map(p -> "SQL daemon is running (pid " + p + ")").orElse("SQL daemon is not running"));
            // The exit code lets scripts test the state: 0 when running, 1 when not.
            return pid.isPresent() ? 0 : 1;
        case "start":
            if (pid.isPresent()) {
                System.out.println("SQL daemon is already running (pid " + pid.get() + ")");
                return 0;
            }
            return start();
        case "stop":
            // destroy asks the process to end normally, and join blocks until it has. The pid file
            // is left in place, but runningPid reports empty afterwards because the process is no
            // longer alive.
            pid.flatMap(ProcessHandle::of).ifPresent(p -> {
                p.destroy();
                p.onExit().join();
            });
            System.out.println(pid.isPresent() ? "SQL daemon stopped" : "SQL daemon is not running");
            return 0;
        // This is the action start passes to its child process; the usage text does not list it.
        case "run":
            run();
            return 0;
        default:
            System.err.println("Usage: sql -daemon start|status|stop");
            return 1;
        }
    }

    private static int start() throws IOException {
        Files.createDirectories(SchedulerFile.home());
        // The child uses the current runtime's java binary and the same class path, so it runs
        // this same code.
        String java = String.join(File.separator, System.getProperty("java.home"), "bin", "java");
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dsql.scheduler.home=" + SchedulerFile.home(),
                "oracle.dbtools.raptor.newscriptrunner.cmdline.SqlCli", "-daemon", "run")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(SchedulerFile.home().resolve("daemon.log").toFile()))
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                .start();
        // Polls at most 100 times at 100 ms, about 10 seconds. It stops early once the child's pid
        // file is readable or the child has exited.
        for (int i = 0; i < 100 && runningPid().isEmpty() && process.isAlive(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (runningPid().isEmpty()) {
            System.out.println("SQL daemon failed to start; see " + SchedulerFile.home().resolve("daemon.log"));
            return 1;
        }
        // The reported pid is the launched child's, which is the one the child writes into the pid
        // file.
        System.out.println("SQL daemon started (pid " + process.pid() + ")");
        return 0;
    }

    private static void run() throws IOException {
        Files.createDirectories(SchedulerFile.home());
        // The pid is written before the loop starts so that start's polling can see the daemon is
        // up.
        Files.writeString(pidFile(), String.valueOf(ProcessHandle.current().pid()));
        SchedulerFile file = new SchedulerFile();
        // last marks the end of the previous window. A job runs when its next cron time after last
        // is no later than now. Example: with last at 10:00:00.4, now at 10:00:01.4 and a job due
        // every second, the next time is 10:00:01, which is not after now, so the job runs once.
        // Several due times in one window still give only one run.
        Date last = new Date();
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt ends the daemon without removing the pid file.
                return;
            }
            Date now = new Date();
            List<Job> jobs;
            try {
                // The file is read again on every tick, so edits take effect without restarting. A
                // read failure is logged and that tick runs no jobs.
                jobs = file.loadJobs();
            } catch (Exception e) {
                System.out.println(new Date() + " cannot read " + file.getFile() + ": " + e.getMessage());
                jobs = new ArrayList<>();
            }
            for (Job job : jobs) {
                // null means the expression has no later time, so the job is skipped.
                Date next = job.getCronExpression().getNextValidTimeAfter(last);
                if (next != null && !next.after(now)) {
                    runJob(job);
                }
            }
            // The window moves forward even when loading failed, so due times missed during a
            // failed read are not run later.
            last = now;
        }
    }

    /** Starts a shell that runs the job's payload; its output goes to the job's log. */
    static void runJob(Job job) {
        try {
            Path logs = SchedulerFile.home().resolve("logs");
            Files.createDirectories(logs);
            String sqlHome = System.getenv("SQL_HOME");
            List<String> args = new ArrayList<>();
            // With SQL_HOME unset, "sql" is looked up on the PATH.
            args.add(sqlHome == null ? "sql" : String.join(File.separator, sqlHome, "bin", "sql"));
            if (job.getConnection() != null) {
                // Passes the job's saved connection to the shell under -name.
                args.add("-name");
                args.add(job.getConnection());
            }
            Process process = new ProcessBuilder(args).redirectErrorStream(true)
                    .redirectOutput(logs.resolve(job.getName() + "_" + LocalDateTime.now().format(STAMP) + ".log").toFile())
                    .start();
            // The payload is followed by exit so the shell ends after running it. Closing the
            // stream also sends end of input. The daemon does not wait for the process.
            try (OutputStream in = process.getOutputStream()) {
                in.write((job.getPayload() + "\nexit\n").getBytes(StandardCharsets.UTF_8));
            }
            System.out.println(new Date() + " started " + job.getName() + " (pid " + process.pid() + ")");
        } catch (IOException e) {
            // Only launch failures are caught and logged, and the daemon loop carries on with the
            // other jobs.
            System.out.println(new Date() + " cannot start " + job.getName() + ": " + e.getMessage());
        }
    }
}
