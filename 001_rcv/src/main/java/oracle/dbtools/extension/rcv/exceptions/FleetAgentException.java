package oracle.dbtools.extension.rcv.exceptions;

/**
 * An rcv command failed; the message is what the user is shown.
 */
public class FleetAgentException extends RuntimeException {
    private final ErrorCode errorCode;

    public FleetAgentException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public FleetAgentException(ErrorCode errorCode, String message) {
        this(errorCode, message, null);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
