/*
 * Holds one string property value from APEXLang source, checks it against a property's metadata
 * rules, and renders it as PL/SQL by filling a template. The constructor runs setValue, which
 * strips one pair of enclosing double quotes and records whether unquoted text spans several
 * lines. toPlSql picks one rendering, tried in this order: output type, varchar2 table index,
 * multi-line text, then a plain quoted literal. The central flag, table index, plugin identifiers
 * and not-flag come from setters and only take effect if set before toPlSql runs.
 */
package oracle.apexlang.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.apexlang.core.APEXLangSyntaxError.ErrorType;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangStringDataType extends APEXLangDataType {
  /**
   * Target PL/SQL kind given by the caller: "integer", "number" and "blob" insert the value
   * unquoted, "boolean" maps Y to true, and "clob" selects join_clob for multi-line text.
   */
  protected String outputType;
  private boolean isCentral;
  protected Map<String, String> pluginExternalIdentifier;
  /**
   * True only when setValue received unquoted text containing a newline; quoted text is never
   * flagged.
   */
  private boolean valueIsMLT;
  /**
   * When set, toPlSql ignores the text and emits a reference to the varchar2 table entry at this
   * index.
   */
  private Integer vc2TableIndex;
  protected boolean supportsNotFlag;
  private String internalValue;

  private static final String UPPER_TEXT_CASE_RULE = "UPPER";
  private static final String LOWER_TEXT_CASE_RULE = "LOWER";
  private static final String EMPTY_ARRAY_STR = "\\[\\s*\\]";
  /**
   * Maps a property's restricted-chars rule name to a pattern of forbidden content, and any find()
   * hit fails validation. MULTILINE makes the last pattern also reject any line that is a plain
   * decimal number, such as 0, -12 or 3.5.
   */
  private static final Map<String, Pattern> restrictedChars = new HashMap<>();
  static{
    restrictedChars.put("US_ONLY", Pattern.compile("[^a-zA-Z0-9 ]"));
    restrictedChars.put("US_ONLY_NO_SPACE", Pattern.compile("[^a-zA-Z0-9]"));
    restrictedChars.put("US_ONLY_UNDERSCORE_NO_SPACE", Pattern.compile("[^a-zA-Z0-9_]"));
    restrictedChars.put("WEB_SAFE", Pattern.compile("[<>\"]"));
    restrictedChars.put("SAFE_COMPONENT_NAME", Pattern.compile("[ :&,.+?^'\"\n\r]", Pattern.MULTILINE));
    restrictedChars.put("SAFE_COMPONENT_NAME_NO_NUMBER", Pattern.compile("[ :&,.+?^'\"\n\r]|(^0$|^-?[1-9]\\d*(\\.\\d+)?$)", Pattern.MULTILINE));
  }

  public APEXLangStringDataType(String data, String outputType, String template) {
    super(data, template);
    setValue(data);
    this.outputType = outputType;
    this.supportsNotFlag = false;
  }

  @Override
  public String getValue() {
    return this.internalValue;
  }

  @Override
  public String toPlSql() {
    String bindVariable = ":value";
    String result = this.internalValue; 
    // Numeric and blob values go into the template as-is, with no quoting or escaping.
    if (outputType != null && (outputType.equals("integer") || outputType.equals("number") || outputType.equals("blob") )) {
      return Transpiler.replaceAllSafely(this.template, bindVariable, result);
    } else if ("boolean".equals(this.outputType)) {
      // Any value other than exactly "Y" renders as false.
      result = this.internalValue.equals("Y") ? "true" : "false";
      return Transpiler.replaceAllSafely(this.template, bindVariable, result);
    } else if (vc2TableIndex != null) {
        return Transpiler.replaceAllSafely(this.template, bindVariable, "wwv_flow_imp.varchar2_to_clob(wwv_flow_imp.g_vc2_tables("+vc2TableIndex+"))");
    } else if (this.valueIsMLT) {
      // The appended "x" keeps trailing empty lines, which split would drop, and is then cut off
      // the last element. For example, "a\n" becomes "a\nx", which splits to ["a","x"] and ends as
      // ["a",""], giving two literals.
      String[] lines = (this.internalValue + "x").split("\n");
      String lastLine = lines[lines.length - 1];
      lines[lines.length - 1] = lastLine.substring(0, lastLine.length() - 1);
      // Each line has its single quotes doubled and escaped triple backticks unescaped, and is
      // then quoted and unicode-escaped; the lines are joined into one varchar2 collection.
      String join = Arrays
        .stream(lines)
        .map(l -> l.replaceAll("'", "''").replaceAll("\\\\```", "```"))
        .map(l -> APEXLangCompilerUtils.escapeUnicode("'" + l + "'"))
        .collect(Collectors.joining(",\n"));
      return Transpiler.replaceAllSafely(this.template, bindVariable, (outputType != null && outputType.equals("clob") ?
        "wwv_flow_string.join_clob(wwv_flow_t_varchar2(\n" :
        "wwv_flow_string.join(wwv_flow_t_varchar2(\n") +
          join + 
          "))" );
    } else {
      // A null value becomes SQL null; anything else becomes a quoted literal with single quotes
      // doubled.
      result = result==null?"null":APEXLangCompilerUtils.escapeUnicode("'" + result.replaceAll("'", "''") + "'");
      result = Transpiler.replaceAllSafely(this.template, bindVariable, result);
      // The central placeholder is always filled, with false unless setCentral(true) was called.
      result = Transpiler.replaceAllSafely(result, Transpiler.PLSQL_PLACEHOLDER_IS_CENTRAL, isCentral?"true":"false");
      if (this.supportsNotFlag) {
       result = Transpiler.replaceAllSafely(result, Transpiler.PLSQL_PLACEHOLDER_IS_NOT, "false");
      }
      // :ref_identifier1 receives the raw source text, quotes included, as a quoted literal. Each
      // map entry fills :plugin_<key> with its value inserted unescaped.
      if (pluginExternalIdentifier != null) {
        result = Transpiler.replaceAllSafely(result, ":ref_identifier1", rawValue == null? "null" : APEXLangCompilerUtils.escapeUnicode("'" + rawValue.replaceAll("'", "''") + "'"));
        for (Map.Entry<String, String> bindVaribleEntry : pluginExternalIdentifier.entrySet()) {
          result = Transpiler.replaceAllSafely(result, ":plugin_" + bindVaribleEntry.getKey(), bindVaribleEntry.getValue());
        } 
      }
      return result;
    }
  }

  public String getOutputType() {
    return outputType;
  }

  @Override
  protected void validateImpl(Property property, PropertyType propertyType) throws APEXLangValidationException {
    if (this.internalValue == null || this.internalValue.isEmpty()) {
      throw new APEXLangValidationException("specified property has to have a value", ErrorType.MISSING_PROPERTY_VALUE);
    }

    // A value that is only brackets with optional whitespace, such as "[ ]", counts as missing.
    Pattern emptyArray = Pattern.compile(EMPTY_ARRAY_STR);
    Matcher emptyArrayMatcher = emptyArray.matcher(this.internalValue);
    boolean isEmptyArray = emptyArrayMatcher.matches();
    if (isEmptyArray) {
      throw new APEXLangValidationException("specified property has to have a value", ErrorType.MISSING_PROPERTY_VALUE);
    }

    // The limit counts bytes in the platform default charset, so a multi-byte character counts
    // more than once.
    if (property.getMaxLen() != null && this.internalValue.getBytes().length > property.getMaxLen().intValue()) {
      throw new APEXLangValidationException("String value too large, maximum " + property.getMaxLen() + " bytes");
    }
    if (!propertyType.isMultiLine() && (this.internalValue.contains("\n") || this.internalValue.contains("\r"))) {
      throw new APEXLangValidationException("Multiline text not allowed");
    }
    // The value is compared with its own upper- or lower-case form, so caseless characters such as
    // digits pass either rule.
    if (UPPER_TEXT_CASE_RULE.equals(property.getTextCase()) && !this.internalValue.equals(this.internalValue.toUpperCase())) {
      throw new APEXLangValidationException("String value must be upper case", ErrorType.VALUE_NOT_UPPERCASE);
    }
    if (LOWER_TEXT_CASE_RULE.equals(property.getTextCase()) && !this.internalValue.equals(this.internalValue.toLowerCase())) {
      throw new APEXLangValidationException("String value must be lower case", ErrorType.VALUE_NOT_LOWERCASE);
    }
    if (property.getValidation() != null) {
      Property.Validation validation = property.getValidation();
      String regex = validation.getRegExp();
      // String.matches requires the whole value to match. The English ("en") message from the
      // error map is used when present, otherwise a generic message naming the regex.
      if (!this.internalValue.matches(regex)) {
        Map<String, String> errorMap = validation.getError();
        String error = errorMap == null ? null : errorMap.get("en");
        String message;
        if (error == null) {
          message = "Property does not match regular expression: " + regex;
        } else {
          message = error;
        }
        throw new APEXLangValidationException(message);
      }
    }
    if (property.getRestrictedChars() != null) {
      Pattern pattern = restrictedChars.get(property.getRestrictedChars());
      // A rule name with no entry in restrictedChars is not checked.
      if (pattern != null) {
        Matcher matcher = pattern.matcher(this.internalValue);
        if (matcher.find()){
          throw new APEXLangValidationException("String contains one or more restricted characters: "+ pattern.pattern());
        }
      }
    }
  }

  /**
   * A string of at least two characters that starts and ends with a double quote loses those two
   * quotes. A lone quote, or any other text, is kept unchanged.
   */
  public void setValue(String text) {
    this.valueIsMLT = false;
    if (text != null && text.startsWith("\"") && text.endsWith("\"") && text.length() > 1) {
      this.internalValue = text.substring(1, text.length() - 1);
    } else {
      this.internalValue = text;
      this.valueIsMLT = text != null && text.indexOf("\n") >= 0;
    }
  }

  public void setCentral(boolean isCentral) {
    this.isCentral = isCentral;
  }

  public void setVarchar2TableIndex(int vc2TableIndex) {
    this.vc2TableIndex = vc2TableIndex;
  }

  public Integer getVarchar2TableIndex() {
    return this.vc2TableIndex;
  }

  protected boolean isCentral() {
    return this.isCentral;
  }

  /**
   * Returns the raw source text, not the quote-stripped value that getValue returns.
   */
  public String getData() {
    return this.rawValue;
  }

  public void setPluginExternalIdentifier(Map<String, String> pluginExternalIdentifier) {
    this.pluginExternalIdentifier = pluginExternalIdentifier;
  }

  public void setSupportsNotFlag(boolean supportsNotFlag) {
    this.supportsNotFlag = supportsNotFlag;
  }

  @Override
  public String toString() {
    return this.rawValue;
  }
}
