package oracle.dbtools.extension.project.core.exceptions;

/**
 * A project file could not be created or read. Not an IOException, so callers can catch both.
 */
public class CreateFileException extends Exception {

    public CreateFileException(String message) {
        super(message);
    }
}
