/*
 * Checked error of the stage process, with a message and optionally its underlying cause.
 */
package oracle.dbtools.extension.project.core.exceptions;

public class StageProcessException extends Exception {

    public StageProcessException(String message) {
        super(message);
    }

    public StageProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
