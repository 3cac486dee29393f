/*
 * Chooses the data type class for a property value from its type name, building booleans, scalar
 * types, or arrays of them for multi-line values. createAPEXLangDataTypeForOverride collects these
 * inputs from the metadata before delegating.
 */
package oracle.apexlang.core;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangDataTypeFactory {

  public static APEXLangDataType createDataType( String value, String dataType, String outputDataType, String template )
    throws APEXLangException {

    // "string", "blob" and the empty name all map to the string type, and any name not listed
    // throws APEXLangException.
    switch ( dataType ) {
      case "string":
      case "blob":
      case "":
        return new APEXLangStringDataType( value, outputDataType, template );
      case "number":
        return new APEXLangNumberDataType( value, outputDataType, template );
      case "integer":
        return new APEXLangIntegerDataType( value, outputDataType, template );
      case "datetime":
        return new APEXLangDateDataType( value, outputDataType, template );
      default:
        throw new APEXLangException( "Invalid dataType: " + dataType );
    }

  }

  public static APEXLangDataType createDataType( String value,
    String dataType,
    String yesValue,
    String noValue,
    String outputType,
    boolean isArray,
    String multivalueDelimiter,
    String template )
    throws APEXLangException {

    if ( isArray ) {
      // Array values are split on newlines only. Each part is trimmed and built as a non-array
      // element with an empty delimiter, so "a\n b" yields the elements "a" and "b", which are
      // joined later with multivalueDelimiter.
      return createDataType( value.split( "\n" ), dataType, yesValue, noValue, outputType, multivalueDelimiter, template );
    }
    else if ( !dataType.equals( "boolean" ) ) {
      return createDataType( value, dataType, outputType, template );
    }
    else {
      return new APEXLangBooleanDataType( value, yesValue, noValue, outputType, template );
    }

  }

  private static APEXLangArrayDataType createDataType( String[] values,
    String dataType,
    String yesValue,
    String noValue,
    String outputType,
    String multivalueDelimiter,
    String template )
    throws APEXLangException {

    APEXLangDataType[] array = new APEXLangDataType[values.length];

    int i = 0;
    for ( String value : values ) {
      array[i++] = createDataType( value.trim(), dataType, yesValue, noValue, outputType, false, "", template );
    }

    return new APEXLangArrayDataType( array, multivalueDelimiter, template );

  }

  public static APEXLangDataType createAPEXLangDataTypeForOverride( String value, Property property, PropertyType propertyType, ComponentType.ComponentProperty componentProperty )
    throws APEXLangException {


    ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
    String outputDataType = apiParameter == null ? null : apiParameter.getDataType();

    String yesValue = property.getYesValue();
    // Yes and no values fall back to the property type's defaults when null or empty, while the
    // delimiter below falls back only when null, so an empty delimiter is kept.
    if ( yesValue == null || yesValue.isEmpty() ) {
      yesValue = propertyType.getDefaultYesValue();
    }
    String noValue = property.getNoValue();
    if ( noValue == null || noValue.isEmpty() ) {
      noValue = propertyType.getDefaultNoValue();
    }

    String multivalueDelimiter = property.getMultiValueDelimiter();

    if ( multivalueDelimiter == null ) {
      multivalueDelimiter = propertyType.getDefaultMultiValueDelimiter();
    }

    // The value is always built as a single, non-array type, so the resolved delimiter has no
    // effect here; the API expression serves as the template.
    return APEXLangDataTypeFactory.createDataType( value, propertyType.getDataType(), yesValue, noValue, outputDataType, false, multivalueDelimiter, componentProperty.getApiExpression() );

  }

}
