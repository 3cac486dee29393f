package oracle.apexlang.core;

/**
 * A value that fails its property's rules; carries the error type to report.
 */
public class APEXLangValidationException extends APEXLangException {
    private final APEXLangSyntaxError.ErrorType errorType;

    public APEXLangValidationException(String message) {
        this(message, APEXLangSyntaxError.ErrorType.INVALID_PROPERTY);
    }

    public APEXLangValidationException(String message, APEXLangSyntaxError.ErrorType errorType) {
        super(message);
        this.errorType = errorType;
    }

    public APEXLangSyntaxError.ErrorType getErrorType() {
        return errorType;
    }
}
