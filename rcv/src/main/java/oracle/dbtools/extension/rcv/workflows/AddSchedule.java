/*
 * Adds or updates a scheduled fleet agent job for the connected database, defaulting to a backup
 * job, ensures the SQLcl daemon is running, and copies the schedule to other nodes over SSH. The
 * Builder resolves the job type, interval, start time, add mode and local-only flag, then looks up
 * the FleetAgentJob and the named connection. run() fills in a default interval and gathers SSH
 * connections unless running local-only. It then saves and propagates the named connection and
 * picks an existing job or creates a new one via createJob(). Finally it writes the job to the
 * scheduler file, starts the daemon if needed, and sends a local-only CONFIGURE_SCHEDULE command
 * to each remote host.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVGrammar;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RCVVerbs;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.jobs.FleetAgentJob;
import oracle.dbtools.extension.rcv.models.jobs.FleetAgentJobs;
import oracle.dbtools.extension.rcv.models.jobs.JobType;
import oracle.dbtools.extension.rcv.models.jobs.TimeUnit;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.NamedConnectionsManager;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.scheduler.SchedulerFile;
import oracle.dbtools.raptor.scheduler.exceptions.InvalidJobException;
import oracle.dbtools.raptor.scheduler.job.Job;

public class AddSchedule extends ProtectedDatabaseWorkflow<FleetAgentJob> {
	private boolean add = false;
	private Integer desiredInterval = null;
	private Integer desiredStartTime = null;
	private JobType jobType;
	private FleetAgentJob fleetAgentJob;
	private String connectionName;
	private boolean localOnly;
	/**
	 * Starts empty, so when running local-only, both the propagation in saveConnection() and the
	 * remote loop have nothing to visit.
	 */
	private List<SshHelper> sshConnections = new ArrayList<>();
	/**
	 * Field initialisers run after the superclass constructor returns, so getDatabase() here sees
	 * the connection passed to super.
	 */
	private Database database = getDatabase();
	private SchedulerFile schedulerFile;
	private WorkflowLogger logger;

	private AddSchedule(Connection conn, ScriptRunnerContext ctx) {
		super(RCVCommand.SubCommand.ADD_SCHEDULE, conn, ctx);
	}

	public static class Builder extends Workflow.Builder<Builder> {
		private AddSchedule addSchedule;

		public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
			super(command, conn, context);
			addSchedule = new AddSchedule(conn, context);
		}

		public Builder(Connection conn, ScriptRunnerContext context, JobType jobType) {
			super(conn, context);
			addSchedule = new AddSchedule(conn, context);
			this.addSchedule.jobType = jobType;
		}

		/**
		 * Without a job type, a backup job is scheduled.
		 */
		public Builder(Connection conn, ScriptRunnerContext context) {
			super(conn, context);
			addSchedule = new AddSchedule(conn, context);
			this.addSchedule.jobType = JobType.BACKUP;
		}

		public Builder desiredInterval(int desiredInterval) {
			this.addSchedule.desiredInterval = desiredInterval;
			return this;
		}

		public Builder localOnly(boolean localOnly) {
			this.addSchedule.localOnly = localOnly;
			return this;
		}

		public Builder add(boolean add) {
			this.addSchedule.add = add;
			return this;
		}

		public Builder startTime(int startTime) {
			this.addSchedule.desiredStartTime = startTime;
			return this;
		}

		@Override
		public AddSchedule build() {
			ParsedCommand command = getParsedCommand();
			Connection conn  = getConnection();
			Database database = RCVCommandBase.getDatabase(conn);

			if(command != null) {
				// JobType.valueOf needs the exact constant name, case included; any other text
				// throws IllegalArgumentException.
				String jobType = command.getOptionValue(RCVOptions.Options.JOB_TYPE);
				if(jobType != null) {
					addSchedule.jobType = JobType.valueOf(jobType);
				} else {
					addSchedule.jobType = JobType.BACKUP;
				}

				// INTERVAL and START only replace values when present, so values set earlier
				// through the setters stay otherwise.
				if (command.getOptionValue(RCVOptions.Options.INTERVAL) != null) {
					this.addSchedule.desiredInterval = command.getOptionValue(RCVOptions.Options.INTERVAL);
				}
				if (command.getOptionValue(RCVOptions.Options.START) != null) {
					this.addSchedule.desiredStartTime = command.getOptionValue(RCVOptions.Options.START);
				}
				// Add mode is on only when the second token is the ADD verb, compared ignoring
				// case; any other verb leaves an existing job open to replacement in createJob().
				this.addSchedule.add = command.getTokens().get(1).getValue().equalsIgnoreCase(RCVVerbs.ADD.name());

				this.addSchedule.fleetAgentJob = FleetAgentJobs.get(database.getDbUniqueName(), this.addSchedule.jobType);
				// Local-only applies if the job type itself is local-only or the LOCAL flag was
				// given.
				addSchedule.localOnly = addSchedule.fleetAgentJob.isLocalOnly() ||
						command.isFlagSet(RCVOptions.Options.LOCAL);
			}
			// Looked up again after the command block, so the job always matches the final jobType
			// in both the command and the programmatic path.
			this.addSchedule.fleetAgentJob = FleetAgentJobs.get(database.getDbUniqueName(), this.addSchedule.jobType);
			this.addSchedule.connectionName = database.getFleetAgentContext().getConnectionName();
			if(command == null) {
				addSchedule.localOnly = addSchedule.fleetAgentJob.isLocalOnly();
			}
			return addSchedule;
		}

		@Override
		public Builder self() {
			return this;
		}
	}

	@Override
	public String getLockFileName() {
		// The lock file is named after CONFIGURE_SCHEDULE rather than this workflow's ADD_SCHEDULE
		// subcommand.
		return String.join(File.separator, FleetAgentContext.get(getDbUniqueName()).getLocksDirectory(),
				RCVCommand.SubCommand.CONFIGURE_SCHEDULE + ".lock");
	}

	@Override
	public FleetAgentJob run() {
		// Stored in a field because createJob(), runOnRemoteNodes() and startSchedulerDaemon() log
		// through it, so they must run after this line.
		this.logger = getLogger();
		logger.log(Level.INFO,"Log file: " + logger.getLogFile());
		String jobName = this.fleetAgentJob.getJobName();

		// The interval falls back to the job's default, but the start time may stay null; after
		// this line createJob() always sees a non-null interval.
		if (desiredInterval == null) {
			desiredInterval = fleetAgentJob.getDefaultInterval();
		}

		// Get the sshConnections so we can propagate the connection to remote nodes later
		if (!localOnly) {
			sshConnections = database.getDatabaseMetadataCache().getSshConnections(getLogger().getLogger());
		}

		// Must follow the SSH lookup, since the connection is propagated to exactly the hosts
		// gathered above.
		saveConnection();

		schedulerFile = new SchedulerFile();

		// createJob() may hand back the job already in the file; addJob is still called with it.
		Job job = createJob(schedulerFile);
		try {
			schedulerFile.addJob(job);
		} catch (IOException e) {
			logException(e);
			throw Result.schedulerFileError(
					RcvMessages.format("SCHEDULER_FILE_ADD_JOB_ERROR_MSG", jobName));
		} catch (InvalidJobException e) {
			logException(e);
			throw Result.schedulerJobSyntaxError(jobName);
		}

		if (!startSchedulerDaemon()) {
			throw Result.sbjStartSchedulerError();
		}

		// Propagate the schedule to the remote nodes unless running locally only
		if (!localOnly) {
			runOnRemoteNodes(job, fleetAgentJob.getTimeUnit());
		}
		return this.fleetAgentJob;
	}

	private void saveConnection() {
		ScriptRunnerContext ctx = getContext();
		Connection conn = getConnection();

		NamedConnectionsManager.saveConnection(conn, ctx, connectionName);
		if (!localOnly) {
			NamedConnectionsManager.propagateNamedConnectionToRemoteNodes(connectionName, sshConnections);
		}
	}

	/**
	 * NOOP behavior
	 * if a schedule is already scheduled and it matches desired interval and start time
	 * nothing should change
	 * if a schedule is already scheduled and is add mode, the existing schedule is kept
	 * if a schedule isn't scheduled or it does not match and is not add mode, we'll add a schedule
	 */
	private Job createJob(SchedulerFile schedulerFile) {
		// Example: an existing job with start 3 and interval 24, in add mode, is returned
		// unchanged; outside add mode with a desired interval of 12, a new job is created because
		// the intervals differ.
		Job job = fleetAgentJob.getCurrentJob(schedulerFile);

		// Set up default values
		Integer currentStartTime  = null;
		Integer currentInterval = null;
		if (job != null) {
			int[] currentSchedule = FleetAgentJob.getSchedule(job, fleetAgentJob.getTimeUnit());
			// If the existing job's schedule cannot be read, a fresh job is built even in add
			// mode.
			if (currentSchedule == null) {
				return fleetAgentJob.createJob(desiredStartTime, desiredInterval);
			} else {
				currentStartTime = currentSchedule[0];
				currentInterval = currentSchedule[1];
			}
			if (add) {
				// The job is already scheduled
				logger.log(Level.FINE,"Job is already scheduled. Please run " + RCVGrammar.Base.RCV + " " +
						RCVCommand.SubCommand.CONFIGURE_SCHEDULE + " if you want to change the existing job interval." );
				return job;
			}
		}
		// Since run() always sets desiredInterval, only the first and third branches are reachable
		// from there: either both values must match, or only the interval is compared when no
		// start time was given.
		if (desiredStartTime != null && desiredInterval != null) {
			if (job != null && desiredInterval.equals(currentInterval)
					&& desiredStartTime.equals(currentStartTime)) {
				return job;
			}
		} else if (desiredStartTime != null) {
			if (job != null && desiredStartTime.equals(currentStartTime)) {
				return job;
			}
		} else if (desiredInterval != null){
			if (job != null && desiredInterval.equals(currentInterval)) {
				return job;
			}
		}

		return fleetAgentJob.createJob(desiredStartTime, desiredInterval);
	}

	private void runOnRemoteNodes(Job job, TimeUnit timeUnit) {
		// As in createJob(), index 0 is the start time and index 1 is the interval.
		int[] schedule = FleetAgentJob.getSchedule(job, timeUnit);
		if (!localOnly && schedule != null) {
			// The LOCAL flag makes the build() on the receiving side set localOnly, so a remote
			// node schedules the job for itself without fanning out again.
			RCVCommand rcvCommand = new RCVCommand(RCVCommand.SubCommand.CONFIGURE_SCHEDULE)
					.addFlag(RCVOptions.Options.LOCAL)
					.addOption(RCVOptions.Options.INTERVAL, String.valueOf(schedule[1]))
					.addOption(RCVOptions.Options.START, String.valueOf(schedule[0]))
					.addOption(RCVOptions.Options.JOB_TYPE, String.valueOf(jobType));
			for (SshHelper sshConnection : sshConnections) {
				String remoteHost = sshConnection.getHost();
				logger.log(Level.FINE, String.format("running %s on remote host %s", rcvCommand.toString(), remoteHost));
				SystemCommand.ExecutionResult scheduleBackupResult = sshConnection.executeRcvCommand(connectionName, rcvCommand,
						database.getFleetAgentContext().getScriptsDirectory() + File.separator + "schedule_backup.sql");
  				int rc = scheduleBackupResult.getReturnCode();
				String scheduleBackupResultOutput = scheduleBackupResult.getOutput();
				logger.log(Level.FINE,scheduleBackupResultOutput);
				// A nonzero return code or any "fail" in the output, in any case, stops at the
				// first failing host; hosts earlier in the list keep their new schedule.
				if (rc != 0 || scheduleBackupResultOutput.toLowerCase().contains("fail")) {
					throw Result.wfRemoteCommandError(RcvMessages.format("SBJ_FAILED_SCHEDULE_TASK_ERROR_MSG", remoteHost));
				} else {
					logger.log(Level.FINE,"Successfully scheduled task on remote host " + remoteHost);
				}
			}
		}
	}

	private boolean startSchedulerDaemon() {
		// SQL_HOME takes precedence; otherwise the Oracle home configured for this database is
		// used, giving a path of home/bin/sql.
		String sqlclHome = System.getenv("SQL_HOME");
		if (sqlclHome == null) {
			sqlclHome = DatabaseConfig.getOracleHome(getDbUniqueName());
		}
		String sqlPath = String.join(File.separator, sqlclHome, "bin", "sql");

		List<String> daemonStatusArgs = List.of(sqlPath, "-daemon", "status");
		List<String> daemonStartArgs = List.of(sqlPath, "-daemon", "start");

		SystemCommand.ExecutionResult statusResult = new SystemCommand().logger(logger.getLogger()).run(daemonStatusArgs);
		logger.log(Level.FINE,statusResult.getOutput());
		// A status that succeeds and reports a running daemon skips the start attempt.
		if (statusResult.getReturnCode() == 0 && statusResult.getOutput().toLowerCase().contains("daemon is running")) {
			return true;
		} else {
			SystemCommand sqlDaemonCommand = new SystemCommand().logger(logger.getLogger());
			SystemCommand.ExecutionResult startResult = sqlDaemonCommand.run(daemonStartArgs);
			logger.log(Level.FINE,startResult.getOutput());
			if (startResult.getReturnCode() == 0) {
				return true;
			}
			// A status code of -1 is treated as fatal; otherwise a start that reports the daemon
			// already running still counts as success, and any other failure is logged and returns
			// false.
			if (statusResult.getReturnCode() == -1) {
				throw Result.commandExecException("Failed to start SQLCL daemon process.");
			} else {
				if (startResult.getOutput().toLowerCase().contains("daemon is already running")) {
					return true;
				} else {
					logger.log(Level.INFO,startResult.getOutput());
					return false;
				}
			}
		}
	}
}
