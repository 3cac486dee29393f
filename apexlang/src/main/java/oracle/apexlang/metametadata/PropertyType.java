/*
 * Describes a property's data type and its optional settings: multi-line, language, yes/no
 * defaults, multi-value delimiter, trimming and unquoted uppercasing. Lombok supplies every
 * getter, and a setter only for dataType. The other fields use explicit setters marked
 * @JsonProperty(required = false), so Jackson can bind them, but a missing value is not an error.
 * A field whose value is absent keeps its Java default.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

public class PropertyType {
    @Getter
    @Setter
    private String dataType;
    @Getter
    @JsonProperty(required = false)
    private boolean isMultiLine;
    @Getter
    @JsonProperty(required = false)
    private String language;
    @Getter
    @JsonProperty(required = false)
    private String defaultYesValue;
    @Getter
    @JsonProperty(required = false)
    private String defaultNoValue;
    @Getter
    @JsonProperty(required = false)
    private String defaultMultiValueDelimiter;
    /**
     * Boxed, so null means unset and can be told apart from an explicit false.
     */
    @Getter
    @JsonProperty(required = false)
    private Boolean trimValue;
    @Getter
    @JsonProperty(required = false)
    private Boolean uppercaseWithoutQuotes;

    @JsonProperty(required = false)
    public void setMultiLine(boolean multiLine) {
        isMultiLine = multiLine;
    }

    @JsonProperty(required = false)
    public void setLanguage(String language) {
        this.language = language;
    }

    @JsonProperty(required = false)
    public void setDefaultYesValue(String defaultYesValue) {
        this.defaultYesValue = defaultYesValue;
    }

    @JsonProperty(required = false)
    public void setDefaultNoValue(String defaultNoValue) {
        this.defaultNoValue = defaultNoValue;
    }

    @JsonProperty(required = false)
    public void setDefaultMultiValueDelimiter(String defaultMultiValueDelimiter) {
        this.defaultMultiValueDelimiter = defaultMultiValueDelimiter;
    }

    @JsonProperty(required = false)
    public void setTrimValue(Boolean trimValue) {
        this.trimValue = trimValue;
    }

    @JsonProperty(required = false)
    public void setUppercaseWithoutQuotes(Boolean uppercaseWithoutQuotes) {
        this.uppercaseWithoutQuotes = uppercaseWithoutQuotes;
    }
}
