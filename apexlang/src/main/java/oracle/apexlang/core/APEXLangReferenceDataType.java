/*
 * Holds an identifier that refers to another component and renders it into a PL/SQL template by
 * filling placeholders. When the reference resolved to a component, its bind variables and those
 * of each of its ancestors fill prefixed placeholders. When it did not resolve, the identifier
 * text itself is inserted as a quoted literal. The app id, central flag, optional not flag and
 * plugin identifiers are filled in either case.
 */
package oracle.apexlang.core;

import java.util.Map;

/**
 * Represents data intended to be highlighted as an identifier that
 * references a component
 *
 */
public class APEXLangReferenceDataType extends APEXLangStringDataType{

  private boolean notFlag;
  /**
   * Null when the identifier did not resolve to a component, which makes toPlSql fall back to the
   * literal form.
   */
  private Component referencedComponent;
  private String refAppId;
  public APEXLangReferenceDataType(String data, Component referencedComponent, String refAppId, APEXLangStringDataType dataType, boolean centralTheme, boolean supportsNotFlag, boolean notFlag, String template) {
    // The output type is taken from the given string data type.
    super(data, dataType.getOutputType(), template);
    super.setCentral(centralTheme);
    this.refAppId = refAppId;
    this.referencedComponent = referencedComponent;
    this.supportsNotFlag = supportsNotFlag;
    this.notFlag = notFlag;
  }

  public Component getReferencedComponent() {
    return referencedComponent;
  }

  @Override
  public String toPlSql() {
    String result = "";
    result = Transpiler.replaceAllSafely(template, Transpiler.PLSQL_PLACEHOLDER_REF_APP_ID, refAppId);
    if (referencedComponent != null) {
      Map<String, String> compBindVariables = this.referencedComponent.readBindVariables();
      for (Map.Entry<String, String> bindVaribleEntry : compBindVariables.entrySet()) {
        result = Transpiler.replaceAllSafely(result, ":ref_" + bindVaribleEntry.getKey(), bindVaribleEntry.getValue());
      }

      Component refParent = null;
      Component refGrandParent = null;

      refParent = (referencedComponent != null) ? this.referencedComponent.getParent() : null;

      if (refParent != null) {
        Map<String, String> parentBindVariables = refParent.readBindVariables();
        for (Map.Entry<String, String> bindVaribleEntry : parentBindVariables.entrySet()) {
          result = Transpiler.replaceAllSafely(result, ":ref_parent_" + bindVaribleEntry.getKey(),
              bindVaribleEntry.getValue());
        }
        refGrandParent = refParent.getParent();
        if (refGrandParent != null) {
          Map<String, String> grandParentBindVariables = refGrandParent.readBindVariables();
          for (Map.Entry<String, String> bindVaribleEntry : grandParentBindVariables.entrySet()) {
            result = Transpiler.replaceAllSafely(result, ":ref_grandparent_" + bindVaribleEntry.getKey(),
                bindVaribleEntry.getValue());
          }

          Component cursor = refGrandParent.getParent();
          String prefix = "great_";

          // Each further ancestor adds one more "great_", so the great-grandparent fills
          // :ref_great_grandparent_<key>, the next one fills :ref_great_great_grandparent_<key>,
          // and so on up to the root.
          while (cursor != null) {
            compBindVariables = cursor.readBindVariables();
            for (Map.Entry<String, String> bindVaribleEntry : compBindVariables.entrySet()) {
              result = Transpiler.replaceAllSafely(result, ":ref_" + prefix + "grandparent_" + bindVaribleEntry.getKey(),
                  bindVaribleEntry.getValue());
            }
            cursor = cursor.getParent();
            prefix = prefix + "great_";
          }

        }
      }
    } else {
      // Single quotes are doubled to form a SQL string literal, so it's becomes 'it''s', and
      // escapeUnicode then runs on the quoted text.
      result = Transpiler.replaceAllSafely(result, ":ref_identifier1",
          APEXLangCompilerUtils.escapeUnicode("'" + this.getValue().replaceAll("'", "''") + "'"));
    }
    result = Transpiler.replaceAllSafely(result, Transpiler.PLSQL_PLACEHOLDER_IS_CENTRAL, super.isCentral()?"true":"false");
    // The not placeholder is replaced only for types that support the flag, so any other template
    // keeps it as written.
    if (supportsNotFlag) {
      result = Transpiler.replaceAllSafely(result, Transpiler.PLSQL_PLACEHOLDER_IS_NOT, notFlag ? "true" : "false");
    }
    if (pluginExternalIdentifier != null) {
      for (Map.Entry<String, String> bindVaribleEntry : pluginExternalIdentifier.entrySet()) {
        result = Transpiler.replaceAllSafely(result, ":plugin_" + bindVaribleEntry.getKey(), bindVaribleEntry.getValue());
      }
    }

    return result;
  }

  public void setNotFlag(boolean notFlag) {
    this.notFlag = notFlag;
  }

    public String getRefAppId() {
        return refAppId;
    }
}
