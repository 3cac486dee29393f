/*
 * Checked error of the release process, carrying only a message text.
 */
package oracle.dbtools.extension.project.core.exceptions;

public class ReleaseProcessException extends Exception {

    public ReleaseProcessException(String message) {
        super(message);
    }
}
