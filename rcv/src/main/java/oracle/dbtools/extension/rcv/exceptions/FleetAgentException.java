package oracle.dbtools.extension.rcv.exceptions;

/**
 * An rcv command failed; the message is what the user is shown.
 */
public class FleetAgentException extends RuntimeException {
    public FleetAgentException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
    }

    public FleetAgentException(ErrorCode errorCode, String message) {
        this(errorCode, message, null);
    }
}
