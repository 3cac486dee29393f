package oracle.dbtools.extension.rcv.models.jobs;

/**
 * The kinds of scheduled rcv job.
 */
public enum JobType {
    BACKUP, ROTATE_VPC_CREDS, REMOVE_METADATA_DIR, REMOVE_LOGS
}
