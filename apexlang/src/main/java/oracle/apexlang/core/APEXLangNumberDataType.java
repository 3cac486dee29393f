/*
 * Holds a numeric property value as a Double parsed from the text at construction, checks it
 * against the property's range and length, and substitutes it into a PL/SQL template. Whole
 * numbers are printed without a fraction or exponent, while toString returns the text exactly as
 * written.
 */
package oracle.apexlang.core;

import java.math.BigDecimal;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * Represents the javascript number data-type.
 *
 */
public class APEXLangNumberDataType extends APEXLangDataType implements APEXLangNumericDataType {
    /**
     * Null when the constructor text does not parse as a double; getNumber returns it unchanged.
     */
    private Double number;
    private String outputType;

    public APEXLangNumberDataType(String data, String outputType, String template) {
        super(data, template);

        try {
            this.number = Double.parseDouble(data);
        } catch (NumberFormatException e) {
        }
        this.outputType = outputType;
    }

    /**
     * Returns a plsql code where the data template is replaced with the
     * data value.
     */
    @Override
    public String toPlSql() {
        String bindVariable = ":value";
        if (template == null)
            return "";
		String val;
		// Whole values go through BigDecimal to avoid Double's "3.0" or "1.0E20" forms, giving "3"
		// and "100000000000000000000". This relies on infinity having been rejected in
		// validateImpl, because BigDecimal.valueOf throws NumberFormatException for it. Other
		// values such as 2.5 print as "2.5", and a null number prints "null".
		if (number != null && Math.floor(number) == number) {
			val = (BigDecimal.valueOf(number).toBigInteger() + "");
		} else {
			val = (number + "");
		}
        return (outputType == null || outputType.equals("string")) ? Transpiler.replaceAllSafely(this.template, bindVariable,
                "'" + val + "'")
                : Transpiler.replaceAllSafely(this.template, bindVariable, val);

    }

    /**
     * Validates incoming data, does any necessary transformations and
     * stores the data value.
     */
    @Override
    protected void validateImpl(Property property, PropertyType propertyType) throws APEXLangValidationException {
        try {
            Double.parseDouble(rawValue);
        } catch (NumberFormatException nfe) {
            throw new APEXLangValidationException("Invalid number: " + rawValue);
        }
        // Text such as "1e400" parses without error but overflows to infinity, so it is rejected
        // here.
        if (this.number.isInfinite())
            throw new APEXLangValidationException("Invalid number: " + rawValue);

        if (property.getMinValue() != null && Double.valueOf(property.getMinValue().intValue()).compareTo(this.number) > 0)
            throw new APEXLangValidationException("Number out of range: " + this.number + ". Valid number between ("
                    + property.getMinValue() + " - " + property.getMaxValue() + ")");
        if (property.getMaxValue() != null && Double.valueOf(property.getMaxValue().intValue()).compareTo(this.number) < 0)
            throw new APEXLangValidationException("Number out of range: " + this.number + ". Valid number between ("
                    + property.getMinValue() + " - " + property.getMaxValue() + ")");
        // Besides the digits, one character is allowed for a leading minus and one for a decimal
        // point, so with maxLen 4 "-12.34" (six characters) passes while "12345" fails.
        if (property.getMaxLen() != null) {
            int maxlen = property.getMaxLen();
            if (rawValue.startsWith("-"))
                maxlen++;
            if (rawValue.contains("."))
                maxlen++;
            if (rawValue.length() > maxlen)
                throw new APEXLangValidationException(
                        "Number max digit length exceeded. Max digit length is " + property.getMaxLen());
        }
    }

    /**
     * Returns the value of the number without any additional syntax.
     */
    @Override
    public String toString() {
        return rawValue;
    }

    /**
     * Returns the value in the number data type.
     */
    @Override
    public Number getNumber() {
        return number;
    }
}
