package oracle.apexlang.core;

/**
 * A data type that holds a number.
 */
public interface APEXLangNumericDataType {
    Number getNumber();
}
