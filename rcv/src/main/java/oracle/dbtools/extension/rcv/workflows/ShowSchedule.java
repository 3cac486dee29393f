/*
 * Shows the scheduler entries belonging to the current database. run builds one FleetAgentJob per
 * JobType for the database's unique name and loads all jobs from the SchedulerFile. For each
 * FleetAgentJob it prints the first scheduler job whose name matches: its cron, its payload, its
 * latest log path if any, and its next fire time. Failures to open or read the scheduler file are
 * logged and rethrown as Result errors, with job syntax errors reported separately.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.nio.file.Path;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.jobs.FleetAgentJob;
import oracle.dbtools.extension.rcv.models.jobs.FleetAgentJobs;
import oracle.dbtools.extension.rcv.models.jobs.JobType;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.scheduler.SchedulerFile;
import oracle.dbtools.raptor.scheduler.exceptions.InvalidJobException;
import oracle.dbtools.raptor.scheduler.job.Job;

import org.apache.logging.log4j.core.util.CronExpression;

public class ShowSchedule extends ProtectedDatabaseWorkflow<Void> {

    private ShowSchedule(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.SHOW_SCHEDULE, conn, ctx);
    }


    public static class Builder extends Workflow.Builder<Builder> {

        private ShowSchedule showSchedule;

        /**
         * Base builder constructor using parsed command.
         *
         * @param command the parsed command to be aligned to the workflow
         * @param conn    the connection
         * @param context script runner context
         */
        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            showSchedule = new ShowSchedule(conn, context);
        }

        /**
         * Builder constructor.
         *
         * @param conn    the connection
         * @param context script runner context
         */
        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            showSchedule = new ShowSchedule(conn, context);
        }

        @Override
        public ShowSchedule build() {
            return showSchedule;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    @Override
    public Void run() {
        final WorkflowLogger logger = getLogger();
        logger.info("Log file: " + logger.getLogFile());
        SchedulerFile schedulerFile;
        try {
            // Any exception from opening the scheduler file stops the workflow with a scheduler
            // file error.
            schedulerFile = new SchedulerFile();
        } catch (Exception e) {
            logException(e);
            throw Result.schedulerFileError(RcvMessages.format("SCHEDULER_FILE_INIT_ERROR_MSG"));
        }
        // One expected job per JobType value, in declaration order, which sets the printing order.
        JobType[] jobTypes = JobType.values();
        List<FleetAgentJob> fleetAgentJobs = new ArrayList<>();
        for (JobType type : jobTypes) {
            fleetAgentJobs.add(FleetAgentJobs.get(getDbUniqueName(), type));
        }
        List<Job> jobs;
        try {
            jobs = schedulerFile.loadJobs();
        } catch (InvalidJobException e) {
            logException(e);
            throw Result.schedulerLoadJobsSyntaxError();
        } catch (Exception e) {
            logException(e);
            throw Result.schedulerFileError(RcvMessages.format("SCHEDULER_FILE_LOAD_JOBS_ERROR_MSG"));
        }

        boolean foundJobs = false;
        for (FleetAgentJob fleetAgentJob : fleetAgentJobs) {
            for (Job job : jobs) {
                // Names are compared exactly, including case.
                if (job.getName().equals(fleetAgentJob.getJobName())) {
                    foundJobs = true;
                    logger.log(Level.INFO, "Name:                  " + job.getName());
                    logger.log(Level.INFO, "Cron:                  " + job.getCron());
                    logger.log(Level.INFO, "Payload:               " + job.getPayload());
                    Optional<Path> lastLogOptional = fleetAgentJob.getLastExecutedLog();
                    // The log line is printed only when a previous run left a log file.
                    lastLogOptional.ifPresent(path -> logger.log(Level.INFO, "Most recent job log:   " + path));
                    CronExpression quartzCron = null;
                    try {
                        // Log4j's CronExpression parses Quartz-style expressions; when it rejects
                        // the cron, only the next-time line is skipped.
                        quartzCron = new CronExpression(job.getCron());
                    } catch (ParseException e) {
                        // unparsable cron: the next execution time is not shown
                    }
                    if (quartzCron != null) {
                        Date now = new Date();
                        Date nextScheduledTime = quartzCron.getNextValidTimeAfter(now);
                        // The trailing line separator leaves a blank line between jobs.
                        logger.log(Level.INFO, "Next execution time:   " + nextScheduledTime + System.lineSeparator());
                    }
                    // Only the first scheduler job with a matching name is printed; later
                    // duplicates are ignored.
                    break;
                }
            }
        }

        // Printed when none of the expected job names exist in the scheduler file.
        if (!foundJobs) {
            logger.log(Level.INFO, "No schedule found for this database.");
        }

        return null;
    }
}
