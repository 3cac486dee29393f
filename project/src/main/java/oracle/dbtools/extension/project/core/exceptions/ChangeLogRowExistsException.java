package oracle.dbtools.extension.project.core.exceptions;

import java.nio.file.Path;

/**
 * A row is already in the changelog it was to be added to.
 */
public class ChangeLogRowExistsException extends Exception {

    public ChangeLogRowExistsException(String row, Path log) {
        super("Row " + row + " already exists in " + log);
    }
}
