package oracle.apexlang.metametadata;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A property definition. Equality is identity: properties are used as map keys.
 */
@Getter
@Setter
public class Property {
    private String name;
    private String type;
    private String groupId;
    /**
     * Filled by MetametadataParser from the groups map.
     */
    private String groupName;
    private String yesValue;
    private String noValue;
    private String multiValueDelimiter;
    private LOV lov;
    private String[] deprecatedValues;
    private Integer maxLen;
    private Integer minValue;
    private Integer maxValue;
    private String textCase;
    private Validation validation;
    private String restrictedChars;
    private Map<String, String> label;
    private boolean internal;

    @Getter
    @Setter
    public static class Validation {
        private String regExp;
        private Map<String, String> error;
    }
}
