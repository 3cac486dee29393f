/*
 * A syntax error that also records which required property is missing, as the metametadata
 * Property and its id. All other arguments go unchanged to APEXLangSyntaxError.
 */
package oracle.apexlang.core;

import java.util.List;

import oracle.apexlang.metametadata.Property;

/**
 * A required property that a component lacks; carries the property and its id.
 */
public class APEXLangMissingRequiredPropertyError extends APEXLangSyntaxError {
    private final Property missingProperty;
    private final String missingPropertyId;

    public APEXLangMissingRequiredPropertyError(int line, int column, String msg, int startCharIndex,
            String offendingSymbol, int start, int stop, String filename, ErrorType errorType,
            List<APEXLangSuggestion> suggestions, Property missingProperty, String missingPropertyId) {
        super(line, column, msg, startCharIndex, offendingSymbol, start, stop, filename, errorType, suggestions);
        // The property and its id are stored side by side as given, with no check that they agree
        // or are non-null.
        this.missingProperty = missingProperty;
        this.missingPropertyId = missingPropertyId;
    }

    public Property getMissingProperty() {
        return missingProperty;
    }

    public String getMissingPropertyId() {
        return missingPropertyId;
    }
}
