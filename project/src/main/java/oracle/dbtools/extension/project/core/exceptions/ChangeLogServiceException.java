/*
 * Checked failure of changelog handling; the cause form reuses the cause's message as its own.
 */
package oracle.dbtools.extension.project.core.exceptions;

public class ChangeLogServiceException extends Exception {

    public ChangeLogServiceException(String message) {
        super(message);
    }

    public ChangeLogServiceException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
