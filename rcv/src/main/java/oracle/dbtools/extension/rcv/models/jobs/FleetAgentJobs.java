/*
 * Maps each job type to a FleetAgentJob with its default interval, time unit, local-only flag and
 * the rcv command it runs.
 */
package oracle.dbtools.extension.rcv.models.jobs;

/**
 * The scheduled jobs of a protected database, by type.
 */
public final class FleetAgentJobs {
    private FleetAgentJobs() {
    }

    public static FleetAgentJob get(String dbUniqueName, JobType type) {
        switch (type) {
        case BACKUP:
            return new FleetAgentJob(dbUniqueName, type, 1, TimeUnit.HOURS, false, "rcv fetch config -scheduled");
        case ROTATE_VPC_CREDS:
            return new FleetAgentJob(dbUniqueName, type, 30, TimeUnit.DAYS, true, "rcv configure database -password -scheduled");
        default:
            // Every other type gets 7 days and a null payload, so createJob rejects it and
            // getLastExecutedLog returns empty.
            return new FleetAgentJob(dbUniqueName, type, 7, TimeUnit.DAYS, true, null);
        }
    }
}
