package oracle.dbtools.extension.mcp.exceptions;

/** A tool argument is missing or wrong. */
public class ArgumentException extends RuntimeException {
    public ArgumentException(String message) {
        super(message);
    }
}
