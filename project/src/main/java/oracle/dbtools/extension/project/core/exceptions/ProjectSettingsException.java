/*
 * Checked error raised by the settings code, carrying only a message.
 */
package oracle.dbtools.extension.project.core.exceptions;

public class ProjectSettingsException extends Exception {

    public ProjectSettingsException(String message) {
        super(message);
    }
}
