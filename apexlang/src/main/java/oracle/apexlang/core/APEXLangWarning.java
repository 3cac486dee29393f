/*
 * Carries a non-fatal compiler alert. It adds a WarningType category to the position, message and
 * suggestion data that APEXLangAlert holds. createPropertyDeprecationWarning builds one straight
 * from a parsed component parameter.
 */
package oracle.apexlang.core;

import java.util.List;

/**
 * An alert that does not stop the import.
 */
public class APEXLangWarning extends APEXLangAlert {
    /**
     * Category callers switch on. The tests, for example, expect FILENAME_MISMATCH when a page
     * file's number differs from the page it declares.
     */
    public enum WarningType {
        DEPLOYMENT_OVERRIDE_WARNING,
        FILE_IGNORED,
        FILENAME_MISMATCH,
        PROPERTY_DEPRECATED,
    }

    private final WarningType warningType;

    public APEXLangWarning(int line, int column, String msg, int startCharIndex, String offendingSymbol, int start,
            int stop, String filename, WarningType warningType, List<APEXLangSuggestion> suggestions) {
        super(line, column, msg, startCharIndex, offendingSymbol, start, stop, filename, suggestions);
        this.warningType = warningType;
    }

    public WarningType getWarningType() {
        return warningType;
    }

    /**
     * Uses the parameter's range start both as startCharIndex and as start, and its range end as
     * stop. Takes the file from the owning component and passes no suggestions. For example,
     * propertyName "foo" gives the message "Property foo is deprecated.".
     */
    public static APEXLangWarning createPropertyDeprecationWarning(ComponentParameter parameter, String propertyName) {
        return new APEXLangWarning(parameter.getLine(), parameter.getColumn(),
                "Property " + propertyName + " is deprecated.", parameter.getRange().getStart(), propertyName,
                parameter.getRange().getStart(), parameter.getRange().getEnd(), parameter.getComponent().getFilename(),
                WarningType.PROPERTY_DEPRECATED, null);
    }
}
