package oracle.apexlang.core;

/**
 * A checked failure of the compiler.
 */
public class APEXLangException extends Exception {
    public APEXLangException(String message) {
        super(message);
    }
}
