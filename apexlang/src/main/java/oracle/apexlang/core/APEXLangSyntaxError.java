/*
 * Defines an alert that carries an ErrorType category on top of the position, message and
 * suggestion data kept by APEXLangAlert. Errors can be built from explicit positions, from a
 * Component's position, or from a RawParameter through buildError.
 */
package oracle.apexlang.core;

import java.util.List;

public class APEXLangSyntaxError extends APEXLangAlert {
    private ErrorType errorType;
    public enum ErrorType{
        SYNTAX,
        INVALID_PROPERTY,
        PLUGIN_NOT_FOUND,
        LOV_NOT_FOUND,
        MISSING_REQUIRED_PROPERTY, //component is missing a property
        REFERENCE_NOT_FOUND,
        PLSQL_ERROR,//PLSQL syntax error
        VALUE_NOT_UPPERCASE,
        VALUE_NOT_LOWERCASE,
        DEPLOYMENT_OVERRIDE_ERROR,
        ADDING_DEFAULTS_ERROR,
        DEPRECATED_PROPERTY_ERROR,
        MINIMUM_COMPONENTS_ERROR,//Minimum number of this component type that must exist
        MAXIMUM_COMPONENTS_ERROR,//Maximum number of this component type that can exist
        DUPLICATED_COMPONENT,
        MISSING_PROPERTY_VALUE, //Property requires a value but none was given
        NO_APEXLANG_FILES,
    }

    public APEXLangSyntaxError( int line, int column, String msg, int startCharIndex, String offendingSymbol, int start, int stop, String filename, ErrorType errorType, List<APEXLangSuggestion> suggestions) {
        super(line, column, msg, startCharIndex, offendingSymbol, start, stop, filename, suggestions);
        this.errorType = errorType;
    }

    /**
     * Takes the position from the component: its range start fills both the start character index
     * and the start, the offending symbol is empty, and no suggestions are attached.
     */
    public APEXLangSyntaxError(Component component, String msg, ErrorType errorType){
        this(component.getLine(), component.getColumn(), msg, component.getRange().getStart(),"", component.getRange().getStart(), component.getRange().getEnd(), component.getFilename(),errorType,null );
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * Wraps the message around the parameter key and uses the key as the offending symbol; for
     * example message "unknown" and key "label" give "Invalid property (unknown): label".
     */
    public static APEXLangSyntaxError buildError(String message, ErrorType errorType, RawParameter rawParameter, String filename, List<APEXLangSuggestion> suggestions ) {
        return new APEXLangSyntaxError( rawParameter.getLine(), rawParameter.getColumn(), "Invalid property ("+message+"): "+rawParameter.getKey(), rawParameter.getStart(), rawParameter.getKey(), rawParameter.getStart(), rawParameter.getEnd(), filename, errorType, suggestions);
    }
}
