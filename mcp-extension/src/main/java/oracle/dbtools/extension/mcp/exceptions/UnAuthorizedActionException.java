package oracle.dbtools.extension.mcp.exceptions;

/** A tool was asked for something it does not allow. */
public class UnAuthorizedActionException extends RuntimeException {
    public UnAuthorizedActionException(String message) {
        super(message);
    }
}
