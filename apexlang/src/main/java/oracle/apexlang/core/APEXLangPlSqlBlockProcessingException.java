package oracle.apexlang.core;

/**
 * An APEX-Lang generic processing exception
 */
public class APEXLangPlSqlBlockProcessingException extends Exception {

    /**
     * Creates a new instance with the given exception cause
     *
     * @param cause the underlying exception
     */
    public APEXLangPlSqlBlockProcessingException(Exception cause) {
        // Wraps any exception raised while processing a block, so call() declares a single checked
        // type.
        super(cause);
    }
}
