package oracle.apexlang.core;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * Represents the javascript date string data-type.
 *
 */
public class APEXLangDateDataType extends APEXLangDataType {
    private String outputType;

    public APEXLangDateDataType(String data, String outputType, String template) {
        super(data, template);
        this.outputType = outputType;
    }

    /**
     * Returns a plsql code where the data template is replaced with the
     * data value.
     */
    @Override
    public String toPlSql() {
        String bindVariable = ":value";
        // The raw value is first spliced into a to_date call with a fixed mask, and that
        // expression then replaces :value. The template therefore receives a date expression, not
        // a quoted string: "2011-12-03T10:15:30" becomes to_date('2011-12-03T10:15:30',
        // 'YYYY-MM-DD"T"HH24:MI:SS').
        return Transpiler
            .replaceAllSafely(this.template, bindVariable,
                Transpiler.replaceAllSafely(Transpiler.PLSQL_PLACEHOLDER_TODATE_FORMAT, Transpiler.PLSQL_PLACEHOLDER_TODATE_DATE_VALUE, this.rawValue));
    }

    /**
     * Validates incoming data, does any necessary transformations and
     * stores the data value.
     */
    @Override
    protected void validateImpl(Property property, PropertyType propertyType) throws APEXLangValidationException {
        // The pattern is the to_date mask of toPlSql (the seconds may be left out, as to_date
        // allows), so a bare date, a zone offset, a trailing Z or fractional seconds are rejected.
        try {
            LocalDate.parse(rawValue, DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm[:ss]").withResolverStyle(ResolverStyle.STRICT));
        } catch (DateTimeParseException e) {
            throw new APEXLangValidationException(
                    "Invalid date: " + rawValue + " Example of valid format is 2011-12-03T10:15:30");
        }
    }

    /**
     * Returns the value of the date with no additional syntax.
     */
    @Override
    public String toString() {
        return rawValue;
    }
}
