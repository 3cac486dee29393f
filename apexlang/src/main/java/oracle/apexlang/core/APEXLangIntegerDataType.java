/*
 * Holds an integer property value as a BigInteger parsed when the object is built, checks it
 * against the property's numeric range and digit length, and writes it into a PL/SQL template. The
 * constructor ignores parse failures and leaves number null, and validateImpl reports such text as
 * an invalid integer. toString, getValue and toPlSql all print number, so they show "null" for
 * text that did not parse.
 */
package oracle.apexlang.core;

import java.math.BigInteger;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * Represents the javascript big integer data-type.
 *
 */
public class APEXLangIntegerDataType extends APEXLangDataType implements APEXLangNumericDataType {
    /**
     * Null when the constructor text is not a valid integer; getNumber returns it unchanged.
     */
    private BigInteger number;
    private String outputType;

    public APEXLangIntegerDataType(String data, String outputType, String template) {
        super(data, template);
        this.outputType = outputType;
        try {
            this.number = new BigInteger(data);
        } catch (NumberFormatException e) {
        }
    }

    @Override
    public String getValue() {
        return "" + this.number;
    }

    /**
     * Returns a plsql code where the data template is replaced with the
     * data value.
     */
    @Override
    public String toPlSql() {
        String bindVariable = ":value";
        // A null or "string" output type quotes the value, so the template "x := :value" with 42
        // becomes x := '42'; any other output type inserts 42 bare.
        return (outputType == null || outputType.equals("string")) ? Transpiler.replaceAllSafely(this.template, bindVariable,
                "'" + this.number + "'")
                : Transpiler.replaceAllSafely(this.template, bindVariable, this.number + "");
    }

    /**
     * Returns the value of the number without any special syntax.
     */
    @Override
    public String toString() {
        return "" + this.number;
    }

    /**
     * Validates incoming data, does any necessary transformations and
     * stores the data value.
     */
    @Override
    protected void validateImpl(Property property, PropertyType propertyType) throws APEXLangValidationException {
        try {
            new BigInteger(rawValue);
        } catch (NumberFormatException e) {
            throw new APEXLangValidationException("Invalid integer: " + rawValue);
        }

        // Both bounds are read with intValue before the comparison, and the same message showing
        // both bounds is used whichever side fails.
        if (property.getMinValue() != null && BigInteger
                .valueOf(property.getMinValue().intValue())
                .compareTo(this.number) > 0){
            throw new APEXLangValidationException("Integer out of range: " + this.number + ". Valid integer between ("
                    + property.getMinValue() + " - " + property.getMaxValue() + ")");
        }
        if (property.getMaxValue() != null && BigInteger
                .valueOf(property.getMaxValue().intValue())
                .compareTo(this.number) < 0){
            throw new APEXLangValidationException("Integer out of range: " + this.number + ". Valid integer between ("
                    + property.getMinValue() + " - " + property.getMaxValue() + ")");
        }

        // The limit counts the characters of rawValue, with one extra allowed for a leading minus,
        // so with maxLen 3 both "123" and "-123" pass but "1234" fails.
        if (property.getMaxLen() != null) {
            int maxlen = property.getMaxLen();
            if (rawValue.startsWith("-"))
                maxlen++;
            if (rawValue.length() > maxlen)
                throw new APEXLangValidationException("Integer max digit length exceeded : " + rawValue.length()
                        + ". Max digit length is " + property.getMaxLen());
        }
    }

    /**
     * Returns the value in number data type.
     */
    @Override
    public Number getNumber() {
        return number;
    }
}
