/*
 * Holds one parsed property entry of a component: source ranges for the whole entry, its key and
 * its value, its line and column, the typed value, and links to the property metadata. Value reads
 * and PL/SQL generation go through the held data object. Scope, filter and expression read the
 * component-property metadata, so these need componentProperty to be non-null. setData and
 * setSuggestions let later steps replace the value and suggestions after construction.
 */
package oracle.apexlang.core;

import java.util.List;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Property;

public class ComponentParameter {

  private Component component;
  private Range range;
  private Range keyRange;
  private Range valueRange;
  private int line;
  private int column;
  private APEXLangDataType data;
  private boolean inSource;
  private boolean implicitGroup;
  private Property property;
  /**
   * These flags are boxed and returned unchanged, so they are null whenever the caller passed
   * null.
   */
  private Boolean pluginParameter;
  private Boolean externalIdentifier;
  private List<APEXLangSuggestion> suggestions;
  private boolean isMultilineFile;
  private ComponentType.ComponentProperty componentProperty;

  /**
   * All three ranges are built from shared offsets: the whole entry spans start to end, the key
   * spans start to propNameEnd, and the value spans propValueStart to end. For example, start 10,
   * propNameEnd 14, propValueStart 15 and end 20 give a key of 10 to 14 and a value of 15 to 20.
   * With this constructor isMultilineFile stays false.
   */
  public ComponentParameter(Component component,
                            APEXLangDataType data,
                            Integer start, Integer propNameEnd, Integer propValueStart, Integer end,
                            int line, int column,
                            boolean inSource,
                            boolean implicitGroup,
                            Property property,
                            Boolean pluginParameter,
                            Boolean externalIdentifier,
                            ComponentType.ComponentProperty componentProperty,
                            List<APEXLangSuggestion> suggestions) {
    this.component = component;
    this.data = data;
    this.range = new Range(start, end);
    this.keyRange = new Range(start, propNameEnd);
    this.valueRange = new Range(propValueStart, end);
    this.line = line;
    this.column = column;
    this.inSource = inSource;
    this.implicitGroup = implicitGroup;
    this.property = property;
    this.pluginParameter = pluginParameter;
    this.externalIdentifier = externalIdentifier;
    this.suggestions = suggestions;
    this.componentProperty = componentProperty;
  }

  /**
   * Runs the main constructor first, then sets the multiline flag.
   */
  public ComponentParameter(Component component,
                            APEXLangDataType data,
                            Integer start, Integer propNameEnd, Integer propValueStart, Integer end,
                            int line, int column,
                            boolean inSource,
                            boolean implicitGroup,
                            Property property,
                            Boolean pluginParameter,
                            Boolean externalIdentifier,
                            ComponentType.ComponentProperty componentProperty,
                            List<APEXLangSuggestion> suggestions,
                            boolean isMultilineFile) {
    this(component, data, start, propNameEnd, propValueStart, end, line, column, inSource, implicitGroup,
        property, pluginParameter, externalIdentifier, componentProperty, suggestions);
    this.isMultilineFile = isMultilineFile;
  }

  public void setData(APEXLangDataType data) {
    this.data = data;
  }

  public ComponentType.ComponentProperty getComponentProperty() {
    return this.componentProperty;
  }

  /**
   * Returns null when the property has no LOV; otherwise it returns the LOV's scope, which may
   * itself be null.
   */
  public ComponentType.LOVScope getScope() {
    return componentProperty.getLov() != null ? componentProperty.getLov().getScope() : null;
  }

  public ComponentType.DependingOn getFilter() {
    // Requires the property to have an LOV. The filter is returned only when that LOV has a scope,
    // so an LOV with a filter but no scope yields null.
    if (componentProperty.getLov().getScope() != null) {
      return componentProperty.getLov().getFilter();
    } else {
      return null;
    }
  }

  public Boolean isExternalIdentifier() {
    return externalIdentifier;
  }

  public Boolean isPluginParameter() {
    return pluginParameter;
  }

  public Property getProperty() {
    return property;
  }

  public Component getComponent() {
    return component;
  }

  public APEXLangDataType getData() {
    return data;
  }

  public int getColumn() {
    return column;
  }


  public int getLine() {
    return line;
  }


  /**
   * getValue, generateIdentifierValue and generatePlSQLCode all read the current data object, so a
   * call to setData changes what each of them returns.
   */
  public String getValue() {
    return data.getValue();
  }

  public Range getRange() {
    return this.range;
  }

  public Range getKeyRange() {
    return keyRange;
  }

  public Range getValueRange() {
    return valueRange;
  }

  /**
   * Returns the API expression defined on the component property, not anything taken from the
   * parsed value.
   */
  public String getExpression() {
    return this.componentProperty.getApiExpression();
  }

  /**
   * Generate PL/SQL Code for this parameter.
   */
  public String generatePlSQLCode() {
    return getData().toPlSql();
  }

  public String generateIdentifierValue() {
    return getData().getValue();
  }


  public boolean isInSource() {
    return inSource;
  }

  public boolean isImplicitGroup() {
    return implicitGroup;
  }

  public List<APEXLangSuggestion> getSuggestions() {
    return suggestions;
  }

  public void setSuggestions(List<APEXLangSuggestion> suggestions) {
    this.suggestions = suggestions;
  }

  public boolean isMultilineFile() {
    return isMultilineFile;
  }

  public void setMultilineFile(boolean multilineFile) {
    isMultilineFile = multilineFile;
  }
}
