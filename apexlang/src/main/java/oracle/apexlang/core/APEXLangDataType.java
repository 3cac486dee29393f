/*
 * Base for property value types: holds the raw text and the PL/SQL template, and leaves validation
 * details and PL/SQL conversion to subclasses.
 */
package oracle.apexlang.core;

import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public abstract class APEXLangDataType {

  protected String rawValue;
  protected String template;

  protected APEXLangDataType( String value, String template ) {

    this.rawValue = value;
    this.template = template;

  }

  /**
   * Rejects a null raw value before any subclass check runs, so validateImpl can rely on rawValue
   * being non-null.
   */
  public final void validate( Property property, PropertyType propertyType )
    throws APEXLangValidationException {
    if ( rawValue == null ) {
      throw new APEXLangValidationException( "Missing data value for datatype" );
    }

    this.validateImpl(property, propertyType);
  }

  protected abstract void validateImpl( Property property, PropertyType propertyType )
    throws APEXLangValidationException;

  protected String getTemplate() {

    return this.template;
  }

  public String getValue() {

    return this.rawValue;

  }

  public abstract String toPlSql();

}
