/*
 * Builds the FleetAgentException for each kind of rcv failure, pairing an ErrorCode with a
 * message. The methods return the exception and callers throw it, as in `throw
 * Result.precheckError(...)`. Every method goes through of, so the code, message and cause reach
 * the constructor in one place.
 */
package oracle.dbtools.extension.rcv.workflows;

import oracle.dbtools.extension.rcv.exceptions.ErrorCode;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;

/**
 * The failures of the rcv workflows, each as the exception to throw.
 */
public final class Result {
    private Result() {
    }

    private static FleetAgentException of(ErrorCode code, String message, Throwable cause) {
        return new FleetAgentException(code, message, cause);
    }

    public static FleetAgentException missingOptionException(String message) {
        return of(ErrorCode.MISSING_OPTION, message, null);
    }

    public static FleetAgentException invalidOptionException(String message) {
        return of(ErrorCode.INVALID_OPTION, message, null);
    }

    public static FleetAgentException precheckError(String message) {
        // For example, "ORACLE_HOME is not set" becomes "Precheck failed: ORACLE_HOME is not set".
        return of(ErrorCode.PRECHECK_ERROR, "Precheck failed: " + message, null);
    }

    public static FleetAgentException directoryCreationError(String directory, Throwable cause) {
        return of(ErrorCode.DIRECTORY_CREATION_ERROR, "Failed to create directory " + directory, cause);
    }

    public static FleetAgentException rcvGetProtectedDatabaseError(String id, String metadataFile, Throwable cause) {
        // The cause's message is appended, so the cause must not be null.
        return of(ErrorCode.RCV_GET_PROTECTED_DATABASE_ERROR, "Failed to get protected database " + id
                + " (from " + metadataFile + "): " + cause.getMessage(), cause);
    }

    public static FleetAgentException databaseSqlException(String message, Throwable cause) {
        // For example, "Failed to read" with a cause whose message is "timeout" gives "Failed to
        // read: timeout"; the cause must not be null.
        return of(ErrorCode.DATABASE_SQL_ERROR, message + ": " + cause.getMessage(), cause);
    }

    public static FleetAgentException addResourceLifecycleStatusTmt(String resource) {
        return of(ErrorCode.ADD_RESOURCE_LIFECYCLE_STATUS_TIMEOUT, "Timed out waiting for the " + resource + " to become Active", null);
    }

    public static FleetAgentException verifyLifecycleStatusError(String resource, String state, String expected, String from) {
        // For example, ("protected database", "FAILED", "ACTIVE", "update") gives "The protected
        // database is FAILED, expected ACTIVE after update".
        return of(ErrorCode.VERIFY_LIFECYCLE_STATUS_ERROR, String.format(
                "The %s is %s, expected %s after %s", resource, state, expected, from), null);
    }

    public static FleetAgentException uawValidateAuthenticationError(Throwable cause) {
        // The cause's message is appended, so the cause must not be null.
        return of(ErrorCode.VALIDATE_AUTHENTICATION_ERROR, "Failed to validate the authentication: " + cause.getMessage(), cause);
    }

    public static FleetAgentException schedulerFileError(String message) {
        return of(ErrorCode.SCHEDULER_FILE_ERROR, message, null);
    }

    public static FleetAgentException schedulerJobSyntaxError(String jobName) {
        return of(ErrorCode.SCHEDULER_JOB_SYNTAX_ERROR, "Invalid scheduler job " + jobName, null);
    }

    public static FleetAgentException sbjStartSchedulerError() {
        return of(ErrorCode.START_SCHEDULER_ERROR, "Failed to start the scheduler daemon", null);
    }

    public static FleetAgentException schedulerLoadJobsSyntaxError() {
        return of(ErrorCode.SCHEDULER_LOAD_JOBS_SYNTAX_ERROR, "The scheduler file holds an invalid job", null);
    }

    public static FleetAgentException fengServerResponseException(String message) {
        return of(ErrorCode.FENG_SERVER_RESPONSE_ERROR, message, null);
    }

    public static FleetAgentException createSysbackupUserError(String dbUniqueName) {
        return of(ErrorCode.CREATE_SYSBACKUP_USER_ERROR, "Failed to create the sysbackup user for " + dbUniqueName, null);
    }

    public static FleetAgentException wfRemoteCommandError(String message) {
        return of(ErrorCode.REMOTE_COMMAND_ERROR, message, null);
    }

    public static FleetAgentException commandExecException(String message) {
        // Carries no cause, so callers put the cause's text into the message themselves.
        return of(ErrorCode.COMMAND_EXEC_ERROR, message, null);
    }

    public static FleetAgentException lockError(String lockFile, Throwable cause) {
        // Used both for a timeout, with a null cause, and for an I/O or interrupt failure, with
        // the same message.
        return of(ErrorCode.LOCK_ERROR, "Another rcv command holds " + lockFile, cause);
    }
}
