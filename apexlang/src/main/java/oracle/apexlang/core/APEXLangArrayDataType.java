/*
 * Represents a multi-valued property as an array of element data types joined by a delimiter.
 * getValue and toString join the elements' values or string forms, and toPlSql builds a quoted
 * PL/SQL expression from the values and hands it, with the template and the :value bind name, to
 * Transpiler.replaceAllSafely. Validation requires every element to have a value, then checks the
 * byte limit, then validates each element.
 */
package oracle.apexlang.core;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangArrayDataType
  extends APEXLangDataType {
  private APEXLangDataType[] arrayData;
  private String multivalueDelimiter;

  public APEXLangArrayDataType( APEXLangDataType[] arrayData, String multivalueDelimiter,
    String template ) {
    // The base gets an empty raw value because element values live in arrayData; as that is not
    // null, the base validate always goes on to validateImpl.
    super( "", template );
    this.arrayData = arrayData;
    this.multivalueDelimiter = multivalueDelimiter;
  }

  public void setValue( String[] rawData ) {

    // Values are applied only when the counts match, and a mismatch leaves every element
    // unchanged; only string elements take values, read from rawData in order.
    if ( arrayData.length > 0 && arrayData.length == rawData.length ) {
      int i = 0;
      for ( APEXLangDataType currArrayDataElem : arrayData ) {
        if ( currArrayDataElem instanceof APEXLangStringDataType ) {
          ((APEXLangStringDataType) currArrayDataElem).setValue( rawData[i++] );
        }
      }
    }

  }

  @Override
  public String getValue() {

    String[] arrayValues = new String[arrayData.length];

    for ( int i = 0; i < arrayData.length; i++ ) {
      arrayValues[i] = arrayData[i].getValue();
    }

    return String.join( multivalueDelimiter, arrayValues );

  }

  @Override
  public String toPlSql() {
    String BIND_VAR_VALUE = ":value";

    List<String> preparedData = Arrays.stream( arrayData )
      .map( element -> element.getValue() )
      .collect( Collectors.toList() );

    // With a newline delimiter each element becomes its own literal, so "a" and "it's" give
    // wwv_flow_string.join(wwv_flow_t_varchar2('a',\n'it''s')), with single quotes doubled for
    // PL/SQL.
    if ( "\n".equals( multivalueDelimiter ) ) {

      String plsqlVarchar2Array = preparedData.stream().map( line -> "'" + line.replaceAll( "'", "''" ) + "'" )
        .collect( Collectors.joining( ",\n" ) );


      return Transpiler.replaceAllSafely( template,
        BIND_VAR_VALUE,
        "wwv_flow_string.join(wwv_flow_t_varchar2(" + plsqlVarchar2Array + "))" );
    }

    // Otherwise one literal is built from the joined values, so ["a","b"] with ";" gives 'a;b',
    // with quotes doubled after joining.
    return Transpiler.replaceAllSafely( template, BIND_VAR_VALUE, "'" + String.join( multivalueDelimiter, preparedData )
    .replaceAll( "'", "''" ) + "'" );

  }

  @Override
  protected void validateImpl( Property property, oracle.apexlang.metametadata.PropertyType propertyType )
    throws APEXLangValidationException {

    if ( arrayData == null ) {
      throw new APEXLangValidationException( "specified property has to have a value" );
    }

    for ( int i = 0; i < arrayData.length; i++ ) {
      APEXLangDataType currArrayDataElem = arrayData[i];

      // An element with an empty string counts as missing, just like a null one.
      if ( currArrayDataElem.rawValue == null || currArrayDataElem.rawValue.isEmpty() ) {
        throw new APEXLangValidationException( "specified property has to have a value",
          APEXLangSyntaxError.ErrorType.MISSING_PROPERTY_VALUE );
      }
    }

    if ( property.getMaxLen() != null ) {

      // The byte limit is checked against toString, the joined string forms, not against getValue.
      String val = toString();

      if ( val.getBytes().length > property.getMaxLen() ) {
        throw new APEXLangValidationException( "Array value too large, maximum " + property.getMaxLen() + " bytes" );
      }
    }

    for(APEXLangDataType dt : arrayData){
      dt.validate(property, propertyType);
    }

  }

  public APEXLangDataType[] getData() {
    return arrayData;
  }

  @Override
  public String toString() {

    String[] arrayValues = new String[arrayData.length];

    for ( int i = 0; i < arrayData.length; i++ ) {
      arrayValues[i] = arrayData[i].toString();
    }

    return String.join( multivalueDelimiter, arrayValues );

  }

}
