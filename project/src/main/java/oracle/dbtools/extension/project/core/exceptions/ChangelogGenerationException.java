package oracle.dbtools.extension.project.core.exceptions;

/**
 * Unchecked: the stage code catches it where no method declares it.
 */
public class ChangelogGenerationException extends RuntimeException {

    public ChangelogGenerationException(String message) {
        super(message);
    }

    public ChangelogGenerationException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
