/*
 * Reports a failure as an internal error, keeping its message and cause.
 */
package oracle.dbtools.extension.rcv.exceptions;

public class FleetAgentInternalException extends FleetAgentException {
    public FleetAgentInternalException(String message, Throwable cause) {
        super(ErrorCode.INTERNAL_ERROR, message, cause);
    }
}
