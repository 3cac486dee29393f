/*
 * Describes one component type of a metadata model as a Jackson-bound bean. Lombok generates the
 * accessors, and the nested classes and enums match the nested JSON objects, arrays and string
 * constants of a type definition. Property conditions recur through DependingOn, which can nest
 * itself, and the isRequired field goes through a custom deserializer that accepts either a
 * boolean or such a condition. The checkUniqueness entries flagged as reference constraints drive
 * the lookup helpers at the end. buildStringReference combines them with the parent chain,
 * resolved through a Metametadata registry, to turn a slash-separated reference into its
 * normalized form.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Class-level Lombok annotations generate a getter and setter for each field of this outer class
 * only; every nested class annotates its own fields one by one.
 */
@Getter @Setter
public class ComponentType {
    /**
     * Reads "isRequired" either as a plain boolean or as a {@link DependingOn} condition object.
     */
    public static class IsRequiredDeserializer extends JsonDeserializer<Object> {

        /**
         * Reads the whole value as a tree first so its JSON kind can be checked. A boolean comes
         * back as a Boolean and an object is bound to DependingOn through the same ObjectMapper.
         * Any other kind, such as a string, number or array, yields null, so readers of isRequired
         * must test the runtime type before using it.
         */
        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JacksonException {
            JsonNode node = p.getCodec().readTree(p);
            if(node.isBoolean()) {
                return node.booleanValue();
            } else if (node.isObject()) {
                ObjectMapper mapper = (ObjectMapper) p.getCodec();

                return mapper.treeToValue(node, DependingOn.class);
            } else {
                return null;
            }
        }
    }

    private Name name;
    private Integer insertOrder;
    private String filePath;
    private Api api;
    /**
     * buildStringReference climbs through this link: its componentTypeId is looked up in the
     * Metametadata component type map to find the next level up.
     */
    private Parent parent;
    private Map<String, ComponentProperty> properties;
    private String identifierPropertyId;
    private String[] displayPropertyIds;
    private Title title;
    private String defaultGroupId;
    @JsonProperty(required = false)
    private Boolean includeIfReferenced;
    @JsonProperty(required = false)
    private String seqPropertyId;
    @JsonProperty(required = false)
    private Plugin plugin;
    @JsonProperty(required = false)
    private ExternalFile externalFile;
    /**
     * Only entries whose referenceConstraint is Boolean.TRUE matter to the reference helpers
     * below. The three lookup helpers use the first such entry, while buildStringReference
     * consumes segments for every one, in array order.
     */
    private CheckUniqueness[] checkUniqueness;
    private BindVariable[] bindVariables;
    @JsonProperty(required = false)
    private Feature[] features;

    public static class Name {
        @Getter @Setter
        private String singular;
        @Getter @Setter
        private String plural;
    }

    public static class Title {
        @Getter @Setter
        private Map<String,String> singular;
        @Getter @Setter
        private Map<String,String>  plural;
    }

    public static class Api {
        @Getter @Setter
        private String expression;
    }

    public static class Parent {
        @Getter @Setter
        private String componentTypeId;
        @JsonProperty(required = false)
        @Getter @Setter
        private String propertyId;
        @JsonProperty(required = false)
        @Getter @Setter
        private DependingOn dependingOn;
        @JsonProperty(required = false)
        @Getter @Setter
        private Integer minComponents;
        @JsonProperty(required = false)
        @Getter @Setter
        private Integer maxComponents;
        /**
         * Primitive, so an absent JSON value reads as false. When true, buildStringReference
         * treats this level as the top and stops climbing to the parent type.
         */
        @JsonProperty(required = false)
        @Getter @Setter
        private boolean isOneToOneRelation;
    }

    public static class ComponentProperty {
        @JsonProperty(required = false)
        @Getter @Setter
        private ApiParameter apiParameter;
        /**
         * Holds a Boolean, a DependingOn or null, depending on the JSON kind that
         * IsRequiredDeserializer met.
         */
        @JsonProperty(required = false)
        @Getter
        @Setter
        @JsonDeserialize(using = IsRequiredDeserializer.class)
        private Object isRequired;
        @Getter @Setter
        private String defaultValue;
        @Getter @Setter
        private IsDefinedOnTop isDefinedOnTop;
        @JsonProperty(required = false)
        @Getter @Setter
        private DependingOn dependingOn;
        @JsonProperty(required = false)
        @Getter @Setter
        private LOVComponentProperty lov;
        @JsonProperty(required = false)
        @Getter @Setter
        private String nullText;
        @JsonProperty(required = false)
        @Getter @Setter
        private String propertyName;
        @JsonProperty(required = false)
        @Getter @Setter
        private String groupId;
        @JsonProperty(required = false)
        @Getter @Setter
        private String groupName;
        @JsonProperty(required = false)
        @Setter @Getter
        private String externalFilePath;
        @Getter @Setter
        private Integer displayOrder;
        @JsonProperty(required = false)
        @Getter
        @Setter
        private DeploymentFile deploymentFile;
        @JsonProperty(required = false)
        @Getter
        @Setter
        private Map<String, String> helpText;

        /**
         * Passes through to the LOV settings and returns null when no lov object was given.
         */
        @Deprecated
        public Parents[] getParents() {
            if(lov != null) {
                return lov.getParents();
            } else {
                return null;
            }
        }
        /**
         * Returns an empty string rather than null when no apiParameter is set, so callers can
         * concatenate or compare it without a null check.
         */
        public String getApiExpression() {
            return apiParameter!=null?apiParameter.getExpression():"";
        }
    }

    public static class DeploymentFile {
        /**
         * A wrapper type, so a missing value stays null instead of becoming false.
         */
        @JsonProperty(required = true)
        @Getter
        @Setter
        private Boolean isChangable;
        @JsonProperty(required = false)
        @Getter
        @Setter
        private String compilerParameter;
        @JsonProperty(required = false)
        @Getter
        @Setter
        private String plsqlGetterApi;
    }

    public static class LOVComponentProperty {
        @JsonProperty(required = false)
        @Getter @Setter
        private Map<String, DependingOn> valuesDependingOn;

        @JsonProperty(required = false)
        @Getter
        @Setter
        private LOVScope scope;

        @JsonProperty(required = false)
        @Getter
        @Setter
        private DependingOn filter;

        @JsonProperty(required = false)
        @Getter
        @Setter
        private String scopeComponentTypeId;

        @JsonProperty(required = false)
        @Getter
        @Setter
        private Parents[] parents;

        @JsonProperty(required = false)
        @Getter
        @Setter
        private String[] hierarchyComponentTypeIds;
    }

    public static class Parents {
        @JsonProperty(required = false)
        @Getter @Setter
        private String propertyId;
        @JsonProperty(required = false)
        @Getter @Setter
        private String componentTypeId;
        @JsonProperty(required = false)
        @Getter @Setter
        private String propertyName;
        @JsonProperty(required = false)
        @Getter @Setter
        private String typeId;
        @JsonProperty(required = false)
        @Getter @Setter
        private String pluginAttributeStaticId;
        @JsonProperty(required = false)
        @Getter @Setter
        private String pluginName;
    }

    public static class Plugin {
        @Getter @Setter
        private String[] types;
        @Getter @Setter
        private String propertyId;
        @JsonProperty(required = false)
        @Getter @Setter
        private Map<String, DependingOn> attributeScopes;
        @JsonProperty(required = false)
        @Getter @Setter
        private String componentTypeId;
        @JsonProperty(required = false)
        @Getter @Setter
        private String[] requiredProperties;
        @JsonProperty(required = false)
        @Getter @Setter
        private String[] supportedTemplateComponents;
        @JsonProperty(required = false)
        @Getter @Setter
        private String[] requiredPropertyIds;
        @JsonProperty(required = false)
        @Getter @Setter
        private API api;
        @JsonProperty(required = false)
        @Getter @Setter
        private String componentTypeName;

        public static class API {
            @Getter @Setter
            private APIExpression expression;
        }

        public static class APIExpression {
            @Getter @Setter
            private String property;
            @JsonProperty(required = false)
            @Getter @Setter
            private String pre;
            @JsonProperty(required = false)
            @Getter @Setter
            private String post;
        }
    }

    /**
     * Conditions can nest: conditions holds an array of child conditions and condition holds a
     * single nested one, so one class represents whole condition trees.
     */
    public static class DependingOn {
        @JsonProperty(required = false)
        @Getter @Setter
        private String propertyId;
        /**
         * Primitive, so it is false whenever the JSON omits it.
         */
        @JsonProperty(required = false)
        @Getter @Setter
        private boolean hasToExist;
        @JsonProperty(required = false)
        @Getter @Setter
        private ConditionType type;
        @JsonProperty(required = false)
        @Getter @Setter
        private String[] values;
        @JsonProperty(required = false)
        @Getter @Setter
        private String value;
        @JsonProperty(required = false)
        @Getter @Setter
        private String componentTypeId;
        @JsonProperty(required = false)
        @Getter @Setter
        private String propertyName;
        @JsonProperty(required = false)
        @Getter @Setter
        private String operator;
        @JsonProperty(required = false)
        @Getter @Setter
        private DependingOn[] conditions;
        @JsonProperty(required = false)
        @Getter @Setter
        private ValueProperty valueProperty;
        @JsonProperty(required = false)
        @Getter @Setter
        private DependingOn condition;
        @JsonProperty(required = false)
        @Getter @Setter
        private String pluginAttributeStaticId;
        @JsonProperty(required = false)
        @Getter @Setter
        private String pluginName;
        @JsonProperty(required = false)
        @Getter @Setter
        private Boolean filteredComponent;

    }

    public static class ValueProperty {
        @Getter @Setter
        private String componentTypeId;
        @JsonProperty(required = false)
        @Getter @Setter
        private String propertyId;
        @JsonProperty(required = false)
        @Getter @Setter
        private String pluginAttributeStaticId;
        @JsonProperty(required = false)
        @Getter @Setter
        private String pluginName;
    }

    public static class BindVariable {
        @Getter @Setter
        private String propertyId;
        @Getter @Setter
        private String name;
    }

    /**
     * Each constant's string equals its own name, so the JSON text is the same whether Jackson
     * goes by the enum name or by getValue.
     */
    public enum ConditionType {
        EQUALS("EQUALS"),
        STARTS_WITH("STARTS_WITH"),
        IN_LIST("IN_LIST"),
        STARTS_WITH_ANY("STARTS_WITH_ANY"),
        NOT_NULL("NOT_NULL"),
        NULL("NULL"),
        NOT_EQUALS("NOT_EQUALS"),
        NOT_IN_LIST("NOT_IN_LIST"),
        CONTAINS("CONTAINS"),
        NOT_STARTS_WITH("NOT_STARTS_WITH"),
        NOT_CONTAINS("NOT_CONTAINS"),
        NOT_STARTS_WITH_ANY("NOT_STARTS_WITH_ANY"),
        CONTAINS_ANY("CONTAINS_ANY"),
        NOT_CONTAINS_ANY("NOT_CONTAINS_ANY"),
        REGEXP("REGEXP"),
        NOT_REGEXP("NOT_REGEXP"),
        FEATURES("FEATURES"),
        NOT_FEATURES("NOT_FEATURES"),
        FEATURE_IS_REQUIRED("FEATURE_IS_REQUIRED"),
        EXISTS("EXISTS"),
        NOT_EXISTS("NOT_EXISTS");

        private final String value;

        ConditionType(String value) {
            this.value = value;
        }

        /**
         * Makes Jackson write the stored string instead of the constant name when serializing.
         */
        @JsonValue
        public String getValue() {
            return value;
        }
    }

    public enum LOVScope {
        WORKSPACE,
        THEME,
        SUBSCRIBED_THEME,
        PARENT_PROPERTY,
        PAGE,
        PAGE_AND_GLOBAL,
        COLUMN
    }

    public static class CheckUniqueness {
        @JsonProperty(required = false)
        @Getter
        @Setter
        private String scopeComponentTypeId;
        @JsonProperty(required = false)
        @Getter @Setter
        private UniquenessScope scope;
        /**
         * Order matters for buildStringReference: the properties are matched in array order
         * against consecutive reference segments, and the count sets how many segments this rule
         * consumes.
         */
        @Getter @Setter
        private PropertyUniqueness[] properties;
        @JsonProperty(required = false)
        @Getter @Setter
        private Boolean referenceConstraint;

    }

    public static class PropertyUniqueness {
        @Getter @Setter
        private String propertyId;
        /**
         * Null or true keeps a segment's text as is; only an explicit false makes
         * buildStringReference upper-case it with Locale.ROOT.
         */
        @Getter @Setter
        private Boolean caseSensitive;
        @Getter @Setter
        private Boolean ignoreNull;
    }

    public static class ApiParameter {

        @Getter
        @Setter
        private String expression;
        @JsonProperty(required = false)
        @Getter
        @Setter
        private Boolean isRequired;
        @JsonProperty(required = false)
        @Getter
        @Setter
        private String dataType;
    }

    public static class IsDefinedOnTop {
        @Getter
        @Setter
        private Integer position;
    }

    /**
     * getExternalIdScope returns this value from the first reference-constraint entry.
     */
    public enum UniquenessScope {
        WORKSPACE,
        PLUGIN_ATTRIBUTE,
        ITEM_NAME,
        INSTANCE,
        WORKFLOW_VARIABLE_NAME,
        PARENT
    }

    public static class Feature {
        @Getter
        @Setter
        private String name;
        @Getter
        @Setter
        private DependingOn condition;
    }

    public static class ExternalFile {
        @Getter @Setter
        private String path;
        @JsonProperty(required = false)
        @Getter @Setter
        private String fileNamePropertyId;
        @JsonProperty(required = false)
        @Getter @Setter
        private String mimeTypePropertyId;
        @JsonProperty(required = false)
        @Getter @Setter
        private String fileCharacterSetPropertyId;
        @JsonProperty(required = false)
        @Getter @Setter
        private String fileContentPropertyId;
    }

    /**
     * Builds a normalized reference string by walking up the parent chain and
     * consuming ref segments from the end for each reference-constraint uniqueness definition.
     */
    public String buildStringReference(String ref, Metametadata metametadata ) {
        // An empty or null ref, or a type with no uniqueness rules, gives an empty string rather
        // than null.
        if(ref == null || ref.isEmpty() || checkUniqueness == null) {
            return "";
        }
        // String.split drops trailing empty strings, so "A/B/" yields two segments. A doubled
        // slash still leaves an empty segment in the middle.
        String[] refSegments = ref.split("/");
        int totalSegmentsProcessed = 0;
        ComponentType cursor = this;
        String builtString = "";
        // Each pass handles one level of the parent chain. Segments are consumed from the end, so
        // the type itself claims the last segments and each ancestor claims the ones before them.
        // The loop ends when all segments are used, when the chain ends, or when a level has no
        // uniqueness rules.
        while(totalSegmentsProcessed < refSegments.length && cursor != null && cursor.getCheckUniqueness() != null ) {
            for(CheckUniqueness uniqueness:cursor.checkUniqueness) {
                // Rules without a TRUE referenceConstraint, including a null one, consume nothing.
                if(Boolean.TRUE.equals(uniqueness.getReferenceConstraint())) {
                    PropertyUniqueness[] properties = uniqueness.getProperties();
                    if (properties != null && properties.length != 0) {
                        StringBuilder builder = new StringBuilder();
                        // Places this rule's window just before the segments that earlier rules
                        // already took. Example: for "A/B/C", a type rule with one property starts
                        // at 3-1-0 = 2 and takes C. Its parent's rule with two properties then
                        // starts at 3-2-1 = 0.
                        int segmentIndex = refSegments.length - properties.length - totalSegmentsProcessed;
                        // When a rule has more properties than segments remain, reading starts at
                        // the first segment. The bounds check below then stops the loop at the
                        // first segment a lower level took.
                        int segmentEnd = refSegments.length - totalSegmentsProcessed;
                        if(segmentIndex < 0 ) segmentIndex = 0;
                        for (PropertyUniqueness propertyUniqueness : properties) {
                            // Stops reading once the window would reach segments a lower level
                            // already claimed, so no segment is used twice.
                            if (segmentIndex >= segmentEnd || segmentIndex < 0) {
                                break;
                            }
                            String currValue = refSegments[segmentIndex];
                            // Example: with caseSensitive false, the segment "emp" becomes "EMP";
                            // with true or null it stays "emp".
                            String value = propertyUniqueness.getCaseSensitive() == null || propertyUniqueness.getCaseSensitive() ? currValue : currValue.toUpperCase(Locale.ROOT);
                            if (builder.length() > 0) builder.append('/');
                            builder.append(value);
                            segmentIndex++;
                            // Counted per segment actually read, so a rule cut short by the bounds
                            // check advances the total only by what it took.
                            totalSegmentsProcessed++;
                        }
                        // The higher level's text goes in front, keeping the result in ref order.
                        // Continuing the example, "A/B" is prefixed to "C", giving "A/B/C".
                        builtString = builder.toString() + (builtString.length() > 0 ? "/" : "") + builtString;
                    }
                }
            }
            // A one-to-one parent, or no parent, ends the climb after this level.
            if (cursor.getParent() != null && ! cursor.getParent().isOneToOneRelation() ) {
                // If the lookup yields null for the parent id, the loop condition ends the climb
                // on the next check.
                cursor = metametadata.getComponentTypes().get(cursor.getParent().getComponentTypeId());
            } else {
                cursor = null;
            }
        }
        return builtString;
    }

    /**
     * Counts the properties of the first reference-constraint rule, which is how many ref segments
     * this type alone accounts for; it is 0 when there is no such rule.
     */
    public int getReferenceNumberOfProperties() {
        if(this.getCheckUniqueness() == null) {
            return 0;
        }
        for(CheckUniqueness uniqueness : this.checkUniqueness) {
            if(Boolean.TRUE.equals(uniqueness.getReferenceConstraint())) {
                return uniqueness.properties.length;
            }
        }
        return 0;
    }

    /**
     * Same first-match rule as above; it returns null both when no rule is flagged and when the
     * flagged rule has no scope.
     */
    public UniquenessScope getExternalIdScope() {
        if(this.getCheckUniqueness() == null) {
            return null;
        }
        for(CheckUniqueness uniqueness : this.checkUniqueness) {
            if(Boolean.TRUE.equals(uniqueness.getReferenceConstraint())) {
                return uniqueness.getScope();
            }
        }
        return null;
    }

    /**
     * Gives the scopeComponentTypeId of the first reference-constraint rule, or null when there is
     * none or it is unset.
     */
    public String getExternalIdComponentTypeIdScope() {
        if(this.getCheckUniqueness() == null) {
            return null;
        }
        for(CheckUniqueness uniqueness : this.checkUniqueness) {
            if(Boolean.TRUE.equals(uniqueness.getReferenceConstraint())) {
                return uniqueness.getScopeComponentTypeId();
            }
        }
        return null;
    }

}
