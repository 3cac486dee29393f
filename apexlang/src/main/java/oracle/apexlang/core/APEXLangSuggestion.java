/*
 * Describes editor completions as a tree. Each suggestion has a type and a value, optional label
 * and help text maps keyed by language, an optional property, and a children list that callers
 * fill after construction. fromStrings turns plain strings into bare suggestions of one type.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.apexlang.metametadata.Property;

/**
 * A completion offered to an editor, with optional label and help text by language and nested
 * suggestions (values of a property, properties of a group or component).
 */
public class APEXLangSuggestion {
    public enum SuggestionType {
        VALUE,
        COMPONENT,
        GROUP,
        PROPERTY_IN_CURRENT_GROUP,
        PROPERTY_IN_NEW_GROUP,
        PROPERTY_IN_EXISTING_GROUP
    }

    private final SuggestionType type;
    private final String value;
    private final Map<String, String> label;
    private final Map<String, String> helpText;
    private final Property property;
    /**
     * Created empty and handed out directly by getChildren, so nested suggestions are added
     * through that list.
     */
    private final List<APEXLangSuggestion> children = new ArrayList<>();

    public APEXLangSuggestion(SuggestionType type, String value) {
        // Bare form: label, help text and property are all null.
        this(type, value, null, null, null);
    }

    public APEXLangSuggestion(SuggestionType type, String value, Map<String, String> label,
            Map<String, String> helpText, Property property) {
        this.type = type;
        this.value = value;
        this.label = label;
        this.helpText = helpText;
        this.property = property;
    }

    /**
     * One suggestion per value, in the collection's iteration order; an empty collection gives an
     * empty list.
     */
    public static List<APEXLangSuggestion> fromStrings(Collection<String> values, SuggestionType type) {
        List<APEXLangSuggestion> suggestions = new ArrayList<>();
        for (String value : values) {
            suggestions.add(new APEXLangSuggestion(type, value));
        }
        return suggestions;
    }

    public SuggestionType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public Map<String, String> getLabel() {
        return label;
    }

    public Map<String, String> getHelpText() {
        return helpText;
    }

    public Property getProperty() {
        return property;
    }

    public List<APEXLangSuggestion> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        // A VALUE suggestion for "x" prints as VALUE:x.
        return type + ":" + value;
    }
}
