/*
 * Models a yes/no property whose raw text "true" or "false" maps to configurable yes and no
 * values, used both for display and in the PL/SQL produced.
 */
package oracle.apexlang.core;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangBooleanDataType
  extends APEXLangDataType {

  private boolean internalBoolean;
  private String yesValue;
  private String noValue;
  private String outputType;

  public APEXLangBooleanDataType( String value, String yesValue, String noValue, String outputType,
    String template ) {
    super( value, template );
    // Any text other than exactly "true", including null or "TRUE", is stored as false;
    // validateImpl rejects such values separately.
    this.internalBoolean = "true".equals( value );
    this.yesValue = yesValue;
    this.noValue = noValue;
    this.outputType = outputType;
  }

  @Override
  public String getValue() {

    return this.internalBoolean ? this.yesValue : this.noValue;

  }
  @Override
  public String toPlSql() {
    String BIND_VAR_VALUE = ":value";

    String result = internalBoolean ? "true" : "false";

    // Null or "string" output quotes the yes/no value, "number" emits it bare, and any other type
    // emits the literal true or false; for example, yes value "Y" gives 'Y' for string output.
    if ( outputType == null || outputType.equals( "string" ) ) {
      result = internalBoolean ? "\'" + yesValue + "\'" : "\'" + noValue + "\'";
    }

    if ( outputType != null && outputType.equals( "number" ) ) {
      result = internalBoolean ? yesValue : noValue;
    }

    return Transpiler.replaceAllSafely( template, BIND_VAR_VALUE, result );

  }

  @Override
  protected void validateImpl( Property property, oracle.apexlang.metametadata.PropertyType propertyType )
    throws APEXLangValidationException {

    if ( !"true".equals( rawValue ) && !"false".equals( rawValue ) ) {
      throw new APEXLangValidationException( "Invalid boolean type: " + rawValue );
    }

  }

  @Override
  public String toString() {
    return internalBoolean ? yesValue : noValue;
  }

  public boolean booleanValue() {
    return internalBoolean;
  }


}
