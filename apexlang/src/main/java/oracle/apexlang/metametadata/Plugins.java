/*
 * Holds a JSON-deserialized description of plugin metadata, made almost entirely of string
 * identifiers for properties and component types, grouped by area: standard and custom attributes,
 * attribute groups, slots, action templates and positions, and events. Jackson builds the tree
 * through the Lombok-generated setters, creating each nested static class from the matching JSON
 * object. Keys that are absent leave their fields null, JSON arrays become Java arrays, and JSON
 * objects declared as maps become string-keyed maps. No class holds logic, so callers walk the
 * getters and must check for null at each level.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * ignoreUnknown makes Jackson skip extra top-level keys. Nested classes without this annotation,
 * such as ActionTemplates or Slots, follow the ObjectMapper's setting instead, and Jackson's
 * default is to fail on unknown properties.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Plugins {

    private String componentTypeId;
    private String typePropertyId;
    private String apexLangNamePropertyId;
    private String internalNamePropertyId;
    private String themePropertyId;
    private String isDeprecatedPropertyId;
    private String templateComponentTypePropertyId;
    private String labelPropertyId;
    private String helpTextPropertyId;
    /**
     * Both arrays are null when the key is absent, not empty, so iterate only after a null check.
     */
    private String[] componentTypePropertyIds;
    private String[] stdAttributesPropertyIds;
    private StdAttributes stdAttributes;
    private CustomAttributeGroups customAttributeGroups;
    private CustomAttributes customAttributes;
    private Slots slots;
    private ActionTemplates actionTemplates;
    private ActionPositions actionPositions;
    private Events events;

    @Getter
    @Setter
    public static class ActionTemplates {
        private String componentTypeId;
        private String apexLangNamePropertyId;
        private String typePropertyId;
    }

    @Getter
    @Setter
    public static class ActionPositions {
        private String componentTypeId;
        private String apexLangNamePropertyId;
    }

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StdAttributes {
        private String componentTypeId;
        private String isRequiredPropertyId;
        private String[] namePropertyIds;
    }

    @Getter
    @Setter
    public static class Slots {
        private String componentTypeId;
        private String apexLangNamePropertyId;
        private String valuePropertyId;
    }

    @Getter
    @Setter
    public static class Events {
        private String componentTypeId;
        private String apexLangNamePropertyId;
        private String valuePropertyId;
    }

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CustomAttributes {

        private String componentTypeId;
        private String apexLangNamePropertyId;
        private String attributeStaticIdPropertyId;
        private String attributeNoPropertyId;
        private String typePropertyId;
        private String scopePropertyId;
        private String[] componentTypePropertyIds;
        /**
         * Each map value is the outer Plugins.Template, with its property and componentProperty
         * halves, not CustomAttributeGroups.Template. Keys are the member names of the JSON
         * object.
         */
        private Map<String,Template> templates;

    }

    @Getter
    @Setter
    public static class CustomAttributeGroups {
        private String componentTypeId;
        /**
         * Inside CustomAttributeGroups the simple name Template resolves to the nested class
         * below, so this field takes the name-and-label shape.
         */
        private Template template;

        @Getter
        @Setter
        public static class Template {
            private TemplateName name;
            /**
             * Keyed by the JSON object's member names. Each value only wraps the property id to
             * read for that entry.
             */
            private Map<String,TemplateLabelLang> label;

            @Getter
            @Setter
            public static class TemplateLabelLang {
                private String propertyId;
            }

            @Getter
            @Setter
            public static class TemplateName {
                private String propertyId;
            }
        }


    }

    @Getter
    @Setter
    public static class Template {
        private Property property;
        private ComponentProperty componentProperty;

        @Getter
        @Setter
        public static class Property {
            private Type type;
            private PropertyName name;
            /**
             * Same keyed-by-member-name shape as the group label map, with each entry carrying one
             * property id.
             */
            private Map<String,PropertyLabelLang> label;
            private GroupId groupId;
            private MaxLen maxLen;
            private TextCase textCase;
            private DeprecatedValue deprecatedValues;
            /**
             * required=false lets the key be missing, in which case the field stays null. The same
             * holds for every field annotated this way below.
             */
            @JsonProperty(required = false)
            private MultiValueDelimiter multiValueDelimiter;
            @JsonProperty(required = false)
            private LOV lov;

            @Getter
            @Setter
            public static class LOV {
                private LOVPluginType type;
                private LOVComponentTypeId componentTypeId;
                private LOVScope scope;
                /**
                 * values uses the nested LOVValue, whose elements point at component types and
                 * properties. staticValues uses the package-level LOVValue type, and needs its
                 * qualified name because the nested class of the same simple name shadows it here.
                 */
                private LOVValue[] values;
                private oracle.apexlang.metametadata.LOVValue[] staticValues;

                @Getter
                @Setter
                public static class LOVPluginType {
                    @JsonProperty(required = false)
                    private String propertyId;
                    @JsonProperty(required = false)
                    private oracle.apexlang.metametadata.LOV.LOVType value;
                }

                @Getter
                @Setter
                public static class LOVComponentTypeId {
                    @JsonProperty(required = false)
                    private String propertyId;
                    @JsonProperty(required = false)
                    private String value;
                }

                @Getter
                @Setter
                public static class LOVScope {
                    private String propertyId;
                }

                @Getter
                @Setter
                public static class LOVValue {

                    private LOVValueElement name;
                    private LOVValueElement r;
                    /**
                     * Like helpText below, this map is keyed by JSON member names, and each value
                     * names a component type and property pair.
                     */
                    private Map<String,LOVValueElement> d;
                    private Map<String,LOVValueElement> helpText;
                    private LOVValueElement isDeprecated;

                    @Getter
                    @Setter
                    public static class LOVValueElement {
                        private String componentTypeId;
                        private String propertyId;
                    }
                }
            }

            @Getter
            @Setter
            public static class MultiValueDelimiter {
                private String value;
            }

            @Getter
            @Setter
            public static class DeprecatedValue {
                private String propertyId;
            }

            @Getter
            @Setter
            public static class TextCase {
                @JsonProperty(required = false)
                private String propertyId;
                @JsonProperty(required = false)
                private String value;
            }

            @Getter
            @Setter
            public static class MaxLen {
                @JsonProperty(required = false)
                private String propertyId;
                @JsonProperty(required = false)
                private String defaultValue;
                /**
                 * All three entries are kept as strings, so any numeric length is stored as text
                 * and must be parsed by the caller.
                 */
                @JsonProperty(required = false)
                private String value;
            }

            @Getter
            @Setter
            public static class GroupId {
                /**
                 * propertyId and defaultValue are independent strings, and either may be null if
                 * its key is missing.
                 */
                private String propertyId;
                private String defaultValue;
            }

            @Getter
            @Setter
            public static class PropertyLabelLang {
                private String propertyId;
            }

            @Getter
            @Setter
            public static class PropertyName {
                private String propertyId;
            }

            @Getter
            @Setter
            public static class Type {
                private String value;
            }
        }

        @Getter
        @Setter
        public static class ComponentProperty {

            private IsRequired isRequired;
            private DefaultValue defaultValue;
            /**
             * Each array element is one dependency entry. Every one of its five fields wraps a
             * single property id and may be null on its own.
             */
            private ComponentPropertyDependingOn[] dependingOn;
            private APIParameter apiParameter;
            private Map<String,HelpTextLang> helpText;
            /**
             * This lov is the scope-oriented LOVScopeValues, unrelated to Property.LOV, which
             * describes the list values themselves.
             */
            private LOVScopeValues lov;


            @Getter
            @Setter
            public static class LOVScopeValues {
                private ScopeValue scope;
                private ScopeComponentTypeId scopeComponentTypeId;
                private ParentAttribute parentAttribute;

                @Getter
                @Setter
                public static class ParentAttribute {
                    private String propertyId;
                }
            }


            @Getter
            @Setter
            public static class ScopeValue {
                /**
                 * Typed as ComponentType.LOVScope, so the JSON value must bind to that type.
                 * Property.LOV.LOVScope, by contrast, carries only a property id.
                 */
                private ComponentType.LOVScope value;
            }

            @Getter
            @Setter
            public static class ScopeComponentTypeId {
                private String value;
            }

            @Getter
            @Setter
            public static class HelpTextLang {
                private String propertyId;
            }

            @Getter
            @Setter
            public static class APIParameter {
                /**
                 * dataType may be absent and then stays null, while pluginExpression has no
                 * annotation but is likewise null when missing.
                 */
                private String pluginExpression;
                @JsonProperty(required = false)
                private String dataType;
            }

            @Getter
            @Setter
            public static class ComponentPropertyDependingOn {
                private PropertyId id;
                private PropertyId hasToExist;
                private PropertyId type;
                private PropertyId values;
                private PropertyId value;

                @Getter
                @Setter
                public static class PropertyId {
                    private String propertyId;
                }
            }

            @Getter
            @Setter
            public static class DefaultValue {
                /**
                 * The array and the optional literal default are bound separately. Either may be
                 * null, so readers must handle both being absent.
                 */
                private String[] propertyIds;
                @JsonProperty(required = false)
                private String defaultValue;
            }

            @Getter
            @Setter
            public static class IsRequired {
                @JsonProperty(required = false)
                private String propertyId;
                /**
                 * Boxed Boolean keeps three states: null when the key is missing, or an explicit
                 * true or false. A primitive boolean would turn absence into false.
                 */
                @JsonProperty(required = false)
                private Boolean value;
            }
        }
    }
}
