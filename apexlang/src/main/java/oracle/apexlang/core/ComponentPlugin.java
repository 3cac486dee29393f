/*
 * Builds an in-memory description of one plugin from a component tree and the metametadata. The
 * public constructor picks the plugin's API expression and hands off to the private constructor,
 * which does all the work at construction time. It reads the plugin's internal name, its features,
 * its required flags for standard attributes, its action templates and positions keyed by name,
 * and its custom attributes. Each custom attribute becomes a Property and a ComponentProperty,
 * carrying an API expression, LOV, default value and depending-on conditions. Getters return these
 * precomputed results. getCustomAttributes(component) then filters the attributes by scope rules,
 * checked against the component it is given.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Plugins;
import oracle.apexlang.metametadata.Plugins.Template;
import oracle.apexlang.metametadata.Property;

/**
 * Field order in the private constructor matters. metametadata, nativePlugin and templatePlugin
 * are set before the custom-attribute stream runs, because the helper methods read them.
 */
public class ComponentPlugin {

    private static final Logger LOGGER = Logger.getLogger(ComponentPlugin.class.getName());

    private List<CustomAttribute> customAttributes;
    private String internalName;
    private boolean nativePlugin;
    private boolean templatePlugin;
    private String pluginType;
    private Component plugin;
    private Set<String> features;
    /**
     * Features of the plugin's component type that apply only when their condition holds for the
     * plugin component. The constructor merges the ones that hold into allFeatures.
     */
    private ComponentType.Feature[] conditionalFeatures;
    /**
     * Child components of type action template, keyed by the value of their configured name
     * property.
     */
    private Map<String, Component> actionTemplates;
    /**
     * Child components of type action position, keyed in the same way as actionTemplates.
     */
    private Map<String, Component> actionPositions;

    private boolean isCentral;
    /**
     * Maps a standard-attribute name to its required flag. It stays null when the metametadata
     * configures no required property, and the getter turns null into an empty map.
     */
    private Map<String, Boolean> stdAttributesIsRequired;
    /**
     * Maps each component to its direct children. It is used to find the plugin's children and,
     * for each custom attribute, the children that hold its LOV entries.
     */
    private Map<Component, List<Component>> allPluginsTreeGenealogy;
    /**
     * The plugin's static features plus every conditional feature whose condition held for the
     * plugin component at construction time.
     */
    private Set<String> allFeatures;
    /**
     * Maps each scope name to the depending-on rule that decides whether that scope applies to a
     * given component. getCustomAttributes evaluates these rules.
     */
    private Map<String, ComponentType.DependingOn> customAttributesScopes;
    private Metametadata metametadata;
    private ComponentType.Plugin.APIExpression apiExpression;

    public ComponentPlugin(Component pluginComponent, Map<Component, List<Component>> pluginChildrenComponentMap, ComponentType.Plugin pluginComponentType, String pluginType, Metametadata metametadata, boolean nativePlugin, boolean isCentral) {
        // The component type name and attribute scopes come from the plugin component type. The
        // name drives the supported-component-type filter, and the scopes drive the scope filter.
        this(pluginComponent, getPluginAPIExpression(pluginComponentType, metametadata), pluginChildrenComponentMap, metametadata, nativePlugin, pluginType, pluginComponentType.getComponentTypeName(), pluginComponentType.getAttributeScopes(), isCentral);
    }

    /**
     * Uses the API of the component type that componentTypeId points to, when that type exists and
     * has a plugin API. Otherwise it falls back to the plugin type's own API. It returns null when
     * neither exists, and then getApiParameter leaves the expression unset.
     */
    private static ComponentType.Plugin.APIExpression getPluginAPIExpression(ComponentType.Plugin pluginComponentType, Metametadata metametadata) {
        //Check if plugin has componentTypeId and get api from this ComponentType
        if (pluginComponentType.getComponentTypeId() != null){
            ComponentType componentType = metametadata.getComponentTypes().get(pluginComponentType.getComponentTypeId());
            if (componentType != null && componentType.getPlugin() != null && componentType.getPlugin().getApi() != null){
                return componentType.getPlugin().getApi().getExpression();
            }
        }

        return (pluginComponentType.getApi() != null) ? pluginComponentType.getApi().getExpression() : null;
    }


    private ComponentPlugin(Component plugin,
                            ComponentType.Plugin.APIExpression apiExpression,
                            Map<Component, List<Component>> allPluginsTreeGenealogy,
                            Metametadata metametadata,
                            boolean nativePlugin,
                            String pluginType,
                            String componentTypeName,
                            Map<String, ComponentType.DependingOn> customAttributeScopes,
                            boolean isCentral) {
        this.plugin = plugin;
        // Set first, because the custom-attribute filter lambda and getLovComponentProperty read
        // this.metametadata instead of the parameter.
        this.metametadata = metametadata;
        // conditional features of the plugin's component type, added to allFeatures below
        this.conditionalFeatures = metametadata.getComponentTypes().get(plugin.getTypeId()).getFeatures();
        // Static features read from the plugin's standard-attribute properties. allFeatures is
        // built from them only after the early return below.
        this.features = getFeatures(plugin, metametadata);
        this.isCentral = isCentral;


        Plugins plugins = metametadata.getPlugins();
        // Required flags are extracted only when both the standard-attributes section and its
        // required property id are configured.
        if (plugins.getStdAttributes() != null &&
                plugins.getStdAttributes().getIsRequiredPropertyId() != null) {
            this.stdAttributesIsRequired = extractStdAttributesIsRequired(plugin,
                    allPluginsTreeGenealogy,
                    plugins.getStdAttributes().getComponentTypeId(),
                    plugins.getStdAttributes().getIsRequiredPropertyId(),
                    plugins.getStdAttributes().getNamePropertyIds());
        }

        this.internalName = getInternalName(plugin, metametadata);
        this.nativePlugin = nativePlugin;

        // A component whose type is not the plugin component type stops here. It keeps its name,
        // features and required flags. pluginType, the action maps, customAttributes,
        // customAttributesScopes and allFeatures stay null, so getFeatures returns null for it.
        if (!plugin.getTypeId().equals(plugins.getComponentTypeId())) {
            return;
        }

        this.pluginType = pluginType;
        this.allPluginsTreeGenealogy = allPluginsTreeGenealogy;
        this.apiExpression = apiExpression;

        // Must be set before the custom-attribute stream, since each attribute gets getName() as
        // its plugin name and getName() checks isTemplatePlugin(). This line also requires
        // pluginType to be non-null.
        templatePlugin = this.pluginType.equals("TEMPLATE COMPONENT");

        List<Component> pluginComponentFirstGenChildren = allPluginsTreeGenealogy.get(plugin);
        // A plugin with no children gets empty action maps and an empty custom-attribute list
        // instead of failing in the lookups below.
        if (pluginComponentFirstGenChildren == null) {
            pluginComponentFirstGenChildren = List.of();
        }

        actionTemplates = getActionTemplates(pluginComponentFirstGenChildren, metametadata);
        actionPositions = getActionPositions(pluginComponentFirstGenChildren, metametadata);
        customAttributesScopes = customAttributeScopes;
        // With no scopes declared, the map is empty. The scope filter then drops every custom
        // attribute, and getCustomAttributes returns an empty list.
        if (customAttributesScopes == null) {
            customAttributesScopes = new HashMap<>();
        }
        // A snapshot of the scope names. The filter below compares each attribute's scope against
        // it, and an attribute with no scope parameter has scope "".
        List<String> customAttributesScopesList = Arrays.asList(customAttributesScopes.keySet().toArray(new String[0]));

        // Keeps children of the custom-attribute type whose scope is declared and which support
        // this component type. Each survivor is turned into a CustomAttribute. The children keep
        // their order in the genealogy list.
        customAttributes = pluginComponentFirstGenChildren.stream()
                .filter(component -> component.getTypeId().equals(plugins.getCustomAttributes().getComponentTypeId()))
                .filter(component -> customAttributesScopesList.contains(findScopeForCustomAttribute(component, plugins)))
                .filter(component -> {
                    // Check if plugin component is matching supported component types
                    boolean doesntHaveSupportedComponents = true;
                    // An attribute that sets none of the supported-type properties is kept. One
                    // that sets any of them is kept only when some value equals componentTypeName.
                    // For example, ["REGION","ITEM"] with name "ITEM" is kept, and "REGION" alone
                    // is dropped.
                    for (String componentTypePropertyId : this.metametadata.getPlugins().getCustomAttributes().getComponentTypePropertyIds()) {
                        ComponentParameter supportedComponentTypesProperty = component.getParameters().get(componentTypePropertyId);
                        if (supportedComponentTypesProperty != null) {
                            doesntHaveSupportedComponents = false;
                            // A supported-type property can hold an array, whose elements are each
                            // compared, or a single value, which is compared directly.
                            if (supportedComponentTypesProperty.getData() instanceof APEXLangArrayDataType) {
                                APEXLangArrayDataType supportedComponentTypes = (APEXLangArrayDataType) supportedComponentTypesProperty.getData();
                                for (APEXLangDataType supportedComponentType : supportedComponentTypes.getData()) {
                                    if (componentTypeName != null && componentTypeName.equals(supportedComponentType.getValue())) {
                                        return true;
                                    }
                                }
                            } else if (componentTypeName != null && componentTypeName.equals(supportedComponentTypesProperty.getValue())) {
                                return true;
                            }
                        }
                    }
                    // Reached only when no value matched. The result is true only if no
                    // supported-type property was present at all.
                    return doesntHaveSupportedComponents;
                })
                .map(customAttributeComponent -> createCustomAttributeFromComponent(plugins, metametadata, apiExpression, customAttributeComponent, allPluginsTreeGenealogy, getName())).toList();


        // Union of the static features and the conditional ones whose depending-on rule is
        // satisfied by the plugin component itself. The set is computed once here and returned by
        // getFeatures(Metametadata).
        allFeatures = new HashSet<>();
        allFeatures.addAll(features);
        // add conditional features
        if (conditionalFeatures != null) {
            for (ComponentType.Feature conditional : conditionalFeatures) {
                if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(plugin, conditional.getCondition(), metametadata)) {
                    allFeatures.add(conditional.getName());
                }
            }
        }
    }

    /**
     * Collects the plugin's children of the action-position type into a map keyed by their name
     * property. Children without that property are skipped. When two children share a name, the
     * later one overwrites the earlier.
     */
    private Map<String, Component> getActionPositions(List<Component> pluginChildren, Metametadata metametadata) {
        Map<String, Component> actionPositions = new HashMap<>();
        String actionPositionComponentTypeId = metametadata.getPlugins().getActionPositions().getComponentTypeId();
        String actionPositionsNamePropertyId = metametadata.getPlugins().getActionPositions().getApexLangNamePropertyId();
        for (Component children : pluginChildren) {
            if (children.getTypeId().equals(actionPositionComponentTypeId)) {
                ComponentParameter actionPositionIdentifier = children.getParameters().get(actionPositionsNamePropertyId);
                if (actionPositionIdentifier != null) {
                    actionPositions.put(actionPositionIdentifier.getValue(), children);
                }
            }
        }
        return actionPositions;
    }

    public boolean isCentral() {
        return isCentral;
    }

    public Map<Component, List<Component>> getAllPluginsTreeGenealogy() {
        return allPluginsTreeGenealogy;
    }

    public ComponentType.Plugin.APIExpression getApiExpression() {
        return apiExpression;
    }

    public Map<String, Boolean> getStdAttributesIsRequired() {
        // Turns the null left by extractStdAttributesIsRequired, or by missing configuration, into
        // an empty immutable map, so callers never have to check for null.
        return stdAttributesIsRequired != null ? stdAttributesIsRequired : Map.of();
    }


    /**
     * Scans the plugin's direct children of the standard-attribute type that have a boolean
     * required parameter. It maps each child's name to that flag. It returns null when the ids are
     * null, when the plugin has no children, or when nothing matched. Otherwise it returns an
     * unmodifiable copy.
     */
    private Map<String, Boolean> extractStdAttributesIsRequired(Component plugin,
                                                                Map<Component, List<Component>> genealogy,
                                                                String stdComponentTypeId,
                                                                String propertyId,
                                                                String[] namePropertyIds) {
        if (stdComponentTypeId == null || propertyId == null) {
            return null;
        }
        List<Component> children = genealogy.get(plugin);
        if (children == null) {
            return null;
        }

        Map<String, Boolean> requirementByComponent = new HashMap<>();
        for (Component child : children) {
            if (!stdComponentTypeId.equals(child.getTypeId())) {
                continue;
            }

            ComponentParameter parameter = child.getParameters().get(propertyId);
            if (parameter == null) {
                continue;
            }

            // A required parameter whose data is not boolean is logged and the child skipped, so
            // it adds no entry to the map.
            if (!(parameter.getData() instanceof APEXLangBooleanDataType booleanDataType)) {
                LOGGER.warning("Metametadata error with casting standard attribute is required to boolean for component: " + child.getExternalIdentifier());
                continue;
            }

            // use the first name property that is present
            String externalIdentifier = null;
            // Uses the first name property id, in array order, that the child actually has. For
            // ids [A, B] on a child that has only B, the key is B's value.
            for (String namePropertyId : namePropertyIds) {
                if (child.getParameters().get(namePropertyId) != null) {
                    externalIdentifier = child.getParameters().get(namePropertyId).getValue();
                    break;
                }
            }

            // A child with no usable name is keyed by its type id. Several such children therefore
            // share one key, and the last one processed wins.
            if (externalIdentifier == null || externalIdentifier.isBlank()) {
                externalIdentifier = child.getTypeId();
            }

            requirementByComponent.put(externalIdentifier, booleanDataType.booleanValue());
        }
        return requirementByComponent.isEmpty() ? null : Map.copyOf(requirementByComponent);
    }

    /**
     * Looks up the named action position and returns that component's own features. An unknown
     * name gives an empty set.
     */
    public Set<String> getFeaturesActionPosition(String actionPosition, Metametadata metametadata) {
        Component actionPositionComponent = actionPositions.get(actionPosition);
        if (actionPositionComponent != null) {
            return actionPositionComponent.getFeatures(metametadata);
        }
        return Set.of();
    }

    /**
     * Same lookup as getFeaturesActionPosition, but against the action templates.
     */
    public Set<String> getFeaturesActionTemplates(String actionTemplate, Metametadata metametadata) {
        Component actionTemplateComponent = actionTemplates.get(actionTemplate);
        if (actionTemplateComponent != null) {
            return actionTemplateComponent.getFeatures(metametadata);
        }
        return Set.of();
    }

    /**
     * Mirrors getActionPositions for the action-template type and its name property. Unnamed
     * children are skipped, and a later child with the same name replaces an earlier one.
     */
    private Map<String, Component> getActionTemplates(List<Component> pluginChildren, Metametadata metametadata) {
        Map<String, Component> actionTemplates = new HashMap<>();
        String actionTemplateComponentTypeId = metametadata.getPlugins().getActionTemplates().getComponentTypeId();
        String actionTemplatesNamePropertyId = metametadata.getPlugins().getActionTemplates().getApexLangNamePropertyId();
        for (Component children : pluginChildren) {
            if (children.getTypeId().equals(actionTemplateComponentTypeId)) {
                ComponentParameter actionTemplateIdentifier = children.getParameters().get(actionTemplatesNamePropertyId);
                if (actionTemplateIdentifier != null) {
                    actionTemplates.put(actionTemplateIdentifier.getValue(), children);
                }
            }
        }
        return actionTemplates;
    }


    public Component getPlugin() {
        return plugin;
    }

    /**
     * The native flag is checked before the template flag, so a native plugin is always prefixed
     * NATIVE_. For internal name "CHART" the result is NATIVE_CHART, TMPL_CHART or PLUGIN_CHART.
     */
    public String getName() {
        if (nativePlugin) {
            return "NATIVE_" + internalName;
        } else if (isTemplatePlugin()) {
            return "TMPL_" + internalName;
        } else {
            return "PLUGIN_" + internalName;
        }
    }

    private String getInternalName(Component plugin, Metametadata metametadata) {
        // Reads the configured internal-name property of the plugin component. When that property
        // is absent it returns an empty string.
        ComponentParameter internalNameParameter = plugin.getParameters().get(metametadata.getPlugins().getInternalNamePropertyId());
        return internalNameParameter != null ? internalNameParameter.getValue() : "";
    }

    /**
     * Returns the names of the plugin's action templates, the keys built by the private overload.
     */
    public Set<String> getActionTemplates() {
        return actionTemplates.keySet();
    }

    /**
     * Returns the names of the plugin's action positions.
     */
    public Set<String> getActionPositions() {
        return actionPositions.keySet();
    }

    /**
     * Collects the values of every configured standard-attribute property on the plugin,
     * flattening array values element by element. The set removes duplicates, so ["A","B"] on one
     * property plus "A" on another gives {A, B}.
     */
    private Set<String> getFeatures(Component plugin, Metametadata metametadata) {
        Plugins plugins = metametadata.getPlugins();
        String[] stdAttributesPropertyIds = plugins.getStdAttributesPropertyIds();
        Set<String> featuresList = new HashSet<>();
        for (String stdAttributePropertyId : stdAttributesPropertyIds) {
            ComponentParameter attributeParameter = plugin.getParameters().get(stdAttributePropertyId);
            if (attributeParameter != null) {
                if (attributeParameter.getData() instanceof APEXLangArrayDataType) {
                    APEXLangArrayDataType dataArray = (APEXLangArrayDataType) attributeParameter.getData();
                    APEXLangDataType[] list = dataArray.getData();
                    for (APEXLangDataType data : list) {
                        String value = data.getValue();
                        featuresList.add(value);
                    }

                } else {
                    String value = attributeParameter.getData().getValue();
                    featuresList.add(value);
                }
            }
        }
        return featuresList;
    }

    public String getPluginType() {
        return pluginType;
    }

    /**
     * Returns the feature set precomputed by the constructor, including conditional features. The
     * argument is not consulted.
     */
    public Set<String> getFeatures(Metametadata metametadata) {
        return allFeatures;
    }

    /**
     * Builds one CustomAttribute. It resolves the attribute's template by property type,
     * defaulting to "TEXT" when the type parameter is missing. It then reads the number, name,
     * group, Property and static id, and from these builds the API parameter and the
     * ComponentProperty.
     */
    private CustomAttribute createCustomAttributeFromComponent(Plugins plugins,
                                                               Metametadata metametadata,
                                                               ComponentType.Plugin.APIExpression apiExpression,
                                                               Component customAttributeComponent,
                                                               Map<Component, List<Component>> pluginsChildren,
                                                               String pluginName) {
        String propertyTypePropertyId = plugins.getCustomAttributes().getTypePropertyId();
        ComponentParameter propertyTypeParameter = customAttributeComponent.getParameters().get(propertyTypePropertyId);
        String propertyType = propertyTypeParameter != null ? propertyTypeParameter.getValue() : "TEXT";
        Template propertyTemplate = plugins.getCustomAttributes().getTemplates().get(propertyType);
        Integer attribute = getAttributeValueFromComponent(customAttributeComponent, plugins);
        String name = getNameValueFromComponent(customAttributeComponent, propertyTemplate);
        String groupName = getGroupNameValueFromComponent(customAttributeComponent, propertyTemplate, metametadata);
        Property property = getPropertyValueFromComponent(customAttributeComponent, propertyTemplate, plugins, pluginsChildren);
        // The group name is attached after the Property is built, because getComponentProperty
        // copies it from the Property.
        property.setGroupName(groupName);
        String staticId = getStaticIdValueFromComponent(customAttributeComponent, plugins);
        String attributeNo = "" + attribute;
        // Pads single-digit attribute numbers to two digits for the API expression: 3 becomes
        // "03", while 12 and 100 stay as they are.
        if (attributeNo.length() == 1) {
            attributeNo = "0" + attributeNo;
        }
        ComponentType.ApiParameter apiParameter = getApiParameter(staticId, attributeNo, propertyTemplate, apiExpression);

        ComponentType.ComponentProperty componentProperty = getComponentProperty(customAttributeComponent, propertyTemplate, groupName, apiParameter, property, metametadata, pluginName);

        String scope = findScopeForCustomAttribute(customAttributeComponent, plugins);

        // The help text is always passed as empty here, and the property name is the one resolved
        // into the Property.
        return new CustomAttribute(attribute, name, "", groupName, property.getName(), staticId, property, componentProperty, scope);
    }

    /**
     * Static, so the constructor's filter lambda and createCustomAttributeFromComponent compute
     * the same scope for an attribute. A missing scope parameter gives "".
     */
    private static String findScopeForCustomAttribute(Component customAttributeComponent, Plugins plugins) {
        ComponentParameter scopeParameter = customAttributeComponent.getParameters().get(plugins.getCustomAttributes().getScopePropertyId());
        String scope = scopeParameter != null ? scopeParameter.getData().getValue() : "";
        return scope;
    }

    /**
     * Combines the template, the attribute component and the already built Property into the
     * ComponentProperty used by the compiler. It takes its name and group from the Property, and
     * its default, conditions and LOV from the helpers.
     */
    private ComponentType.ComponentProperty getComponentProperty(Component customAttributeComponent,
                                                                 Template propertyTemplate,
                                                                 String groupName,
                                                                 ComponentType.ApiParameter apiParameter,
                                                                 Property property,
                                                                 Metametadata metametadata,
                                                                 String pluginName) {
        ComponentType.ComponentProperty componentProperty = new ComponentType.ComponentProperty();
        componentProperty.setPropertyName(property.getName());
        componentProperty.setGroupName(property.getGroupName());
        // An attribute with any deprecated values is never required. Otherwise the required flag
        // comes from the template or the component. For example, a required attribute with
        // deprecated value "OLD" ends up not required.
        componentProperty.setIsRequired((property.getDeprecatedValues() == null || property.getDeprecatedValues().length == 0) && isRequiredValueFromComponent(customAttributeComponent, propertyTemplate));
        componentProperty.setDefaultValue(getDefaultValueFromComponent(customAttributeComponent, propertyTemplate));
        componentProperty.setDependingOn(getDependingOnValueFromComponent(customAttributeComponent, propertyTemplate, groupName, metametadata));
        componentProperty.setApiParameter(apiParameter);
        componentProperty.setLov(getLovComponentProperty(customAttributeComponent, propertyTemplate, pluginName));
        return componentProperty;
    }

    /**
     * Copies LOV scope settings from the template. When the template names a parent-attribute
     * property that references another custom attribute, it links to that attribute by static id
     * and plugin name. The link is stored as a one-element parents array.
     */
    private ComponentType.LOVComponentProperty getLovComponentProperty(Component customAttributeComponent, Template propertyTemplate, String pluginName) {
        ComponentType.LOVComponentProperty lov = new ComponentType.LOVComponentProperty();
        if (propertyTemplate.getComponentProperty().getLov() != null && propertyTemplate.getComponentProperty().getLov().getScope() != null) {
            lov.setScope(propertyTemplate.getComponentProperty().getLov().getScope().getValue());
        }
        if (propertyTemplate.getComponentProperty().getLov() != null && propertyTemplate.getComponentProperty().getLov().getScopeComponentTypeId() != null) {
            lov.setScopeComponentTypeId(propertyTemplate.getComponentProperty().getLov().getScopeComponentTypeId().getValue());
        }
        if (propertyTemplate.getComponentProperty().getLov() != null && propertyTemplate.getComponentProperty().getLov().getParentAttribute() != null) {
            ComponentParameter parentParameter = customAttributeComponent.getParameters().get(propertyTemplate.getComponentProperty().getLov().getParentAttribute().getPropertyId());
            // Only a reference whose target has a static id produces a parent link. Any other
            // value leaves the LOV without parents.
            if (parentParameter != null && parentParameter.getData() instanceof APEXLangReferenceDataType) {
                ComponentParameter staticIdParameter = ((APEXLangReferenceDataType) parentParameter.getData()).getReferencedComponent().getParameters().get(metametadata.getPlugins().getCustomAttributes().getAttributeStaticIdPropertyId());
                if (staticIdParameter != null) {
                    ComponentType.Parents parents = new ComponentType.Parents();
                    parents.setPluginAttributeStaticId(staticIdParameter.getValue());
                    parents.setPluginName(pluginName);
                    lov.setParents(new ComponentType.Parents[]{parents});
                }
            }
        }
        return lov;
    }

    /**
     * Builds one condition for each depending-on entry in the template whose id parameter
     * references another attribute that has a static id. Entries that fail this check are skipped.
     * The conditions are combined with AND, and the method returns null when none are built.
     */
    private ComponentType.DependingOn getDependingOnValueFromComponent(Component customAttributeComponent, Template propertyTemplate, String groupName, Metametadata metametadata) {
        ArrayList<ComponentType.DependingOn> dependingOnList = new ArrayList<>();
        for (Template.ComponentProperty.ComponentPropertyDependingOn componentPropertyDependingOn : propertyTemplate.getComponentProperty().getDependingOn()) {

            ComponentParameter dependingOnPropertyId = customAttributeComponent.getParameters().get(componentPropertyDependingOn.getId().getPropertyId());
            ComponentParameter dependingOnType = customAttributeComponent.getParameters().get(componentPropertyDependingOn.getType().getPropertyId());
            ComponentParameter dependingOnValue = customAttributeComponent.getParameters().get(componentPropertyDependingOn.getValue().getPropertyId());
            ComponentParameter dependingOnValues = customAttributeComponent.getParameters().get(componentPropertyDependingOn.getValues().getPropertyId());
            ComponentParameter dependingOnHasToExist = customAttributeComponent.getParameters().get(componentPropertyDependingOn.getHasToExist().getPropertyId());

            if (dependingOnPropertyId != null && dependingOnPropertyId.getData() instanceof APEXLangReferenceDataType) {
                ComponentType.DependingOn dependingOn = new ComponentType.DependingOn();
                ComponentParameter staticIdParameter = ((APEXLangReferenceDataType) dependingOnPropertyId.getData()).getReferencedComponent().getParameters().get(metametadata.getPlugins().getCustomAttributes().getAttributeStaticIdPropertyId());

                if (staticIdParameter != null) {
                    dependingOn.setPluginAttributeStaticId(staticIdParameter.getValue());
                    if (dependingOnValue != null) {
                        dependingOn.setValue(dependingOnValue.getValue());
                    }
                    if (dependingOnType != null) {
                        // The type text must match a ConditionType constant name exactly, since
                        // valueOf is used.
                        var conditionType = ComponentType.ConditionType.valueOf(dependingOnType.getValue());
                        dependingOn.setType(conditionType);
                    }
                    // An array parameter fills values element by element. A single value becomes a
                    // one-element array.
                    if (dependingOnValues != null && dependingOnValues.getData() instanceof APEXLangArrayDataType) {
                        APEXLangArrayDataType dataValues = (APEXLangArrayDataType) dependingOnValues.getData();
                        String[] values = new String[dataValues.getData().length];
                        int i = 0;
                        for (APEXLangDataType data : dataValues.getData()) {
                            values[i++] = data.toString();
                        }
                        dependingOn.setValues(values);
                    } else if (dependingOnValues != null) {
                        dependingOn.setValues(new String[]{dependingOnValues.getData().getValue()});
                    }
                    if (dependingOnHasToExist != null){
                        // Only "Y" sets hasToExist to true. Any other present value sets it to
                        // false.
                        dependingOn.setHasToExist(dependingOnHasToExist.getValue().equals("Y"));
                    }
                    dependingOnList.add(dependingOn);
                }
            }
        }

        if (dependingOnList.size() == 0) {
            return null;
        }
        // The wrapper carries only the AND operator and the list of conditions. For two
        // depending-on entries the result is AND over those two conditions.
        ComponentType.DependingOn returnDependingOn = new ComponentType.DependingOn();
        returnDependingOn.setOperator("AND");
        returnDependingOn.setConditions(dependingOnList.toArray(new ComponentType.DependingOn[dependingOnList.size()]));
        return returnDependingOn;
    }

    /**
     * Takes the value of the first template-listed default property present on the attribute. When
     * none is present it falls back to the template's fixed default, which may itself be null.
     */
    private String getDefaultValueFromComponent(Component customAttributeComponent, Template propertyTemplate) {
        String valueFromParameter = null;
        for (String defaultValuePropertyId : propertyTemplate.getComponentProperty().getDefaultValue().getPropertyIds()) {
            ComponentParameter defaultValueComponentParameter = customAttributeComponent.getParameters().get(defaultValuePropertyId);
            if (defaultValueComponentParameter != null) {
                valueFromParameter = defaultValueComponentParameter.getValue();
                break;
            }
        }
        String defaultValue = propertyTemplate.getComponentProperty().getDefaultValue().getDefaultValue();
        return valueFromParameter != null ? valueFromParameter : defaultValue;
    }

    /**
     * A fixed template value takes precedence over the component's parameter. A missing parameter
     * counts as not required; one whose data is not boolean is logged and counts as not required.
     */
    private Boolean isRequiredValueFromComponent(Component customAttributeComponent, Template propertyTemplate) {
        Boolean isRequiredValue = propertyTemplate.getComponentProperty().getIsRequired().getValue();
        if (isRequiredValue != null) {
            return isRequiredValue;
        }
        ComponentParameter isRequiredComponentParameter = customAttributeComponent.getParameters().get(propertyTemplate.getComponentProperty().getIsRequired().getPropertyId());
        if (isRequiredComponentParameter == null) {
            return false;
        }
        try {
            APEXLangBooleanDataType isRequiredBooleanData = (APEXLangBooleanDataType) isRequiredComponentParameter.getData();
            return isRequiredBooleanData.booleanValue();
        } catch (ClassCastException e) {
            LOGGER.warning("Metametadata error with casting boolean data type for custom attribute required property.");
            return false;
        }
    }

    /**
     * Fills the template's API expression by replacing every occurrence of three placeholders. The
     * static id is inserted in single quotes, for example 'color', followed by the padded
     * attribute number and the template's plugin expression. Without an API expression only the
     * data type is set.
     */
    private ComponentType.ApiParameter getApiParameter(String staticId, String attributeNo, Template propertyTemplate, ComponentType.Plugin.APIExpression apiExpression) {
        ComponentType.ApiParameter apiParameter = new ComponentType.ApiParameter();
        if (apiExpression != null) {
            String expression = apiExpression.getProperty();
            expression = expression.replace(Transpiler.PLSQL_PLACEHOLDER_PLUGIN_ATTR_STATIC_ID, "'" + staticId + "'");
            expression = expression.replace(Transpiler.PLSQL_PLACEHOLDER_PLUGIN_ATTR_NO, attributeNo);
            expression = expression.replace(Transpiler.PLSQL_PLACEHOLDER_PLUGIN_ATTR_EXPRESSION, propertyTemplate.getComponentProperty().getApiParameter().getPluginExpression());
            apiParameter.setExpression(expression);
        }
        apiParameter.setDataType(propertyTemplate.getComponentProperty().getApiParameter().getDataType());
        return apiParameter;
    }

    /**
     * Reads the attribute number used for ordering and, padded, in the API expression.
     */
    private Integer getAttributeValueFromComponent(Component customAttributeComponent, Plugins plugins) {
        // return value of attribute_no property
        return Integer.parseInt(customAttributeComponent.getParameters().get(plugins.getCustomAttributes().getAttributeNoPropertyId()).getValue());
    }

    /**
     * Returns the display name from the template's name property, or an empty string when the
     * attribute lacks it.
     */
    private String getNameValueFromComponent(Component customAttributeComponent, Template propertyTemplate) {
        ComponentParameter nameValueParameter = customAttributeComponent.getParameters().get(propertyTemplate.getProperty().getName().getPropertyId());
        return nameValueParameter != null ? nameValueParameter.getValue() : "";
    }

    /**
     * Builds the Property descriptor for one custom attribute from the template's settings, the
     * attribute's own parameters, and its LOV children in the genealogy map. Fixed template values
     * take precedence over attribute parameters wherever both exist.
     */
    private Property getPropertyValueFromComponent(Component customAttributeComponent,
                                                   Template propertyTemplate,
                                                   Plugins plugins,
                                                   Map<Component, List<Component>> pluginsChildren) {

        ComponentParameter componentParameter = customAttributeComponent.getParameters().get(plugins.getCustomAttributes().getApexLangNamePropertyId());
        String propertyName = componentParameter != null ? customAttributeComponent.getParameters().get(plugins.getCustomAttributes().getApexLangNamePropertyId()).getValue() : "";
        List<String> deprecatedValues = new ArrayList<>();
        Template.Property.DeprecatedValue depVal = propertyTemplate.getProperty().getDeprecatedValues();
        // Deprecated values keep the raw value of each array element, or of a single value. An
        // attribute without the property gets an empty array.
        if (customAttributeComponent.getParameters().containsKey(depVal.getPropertyId())) {
            APEXLangDataType apexLangDataType = customAttributeComponent.getParameters().get(depVal.getPropertyId()).getData();
            if (apexLangDataType instanceof APEXLangArrayDataType) {
                for (APEXLangDataType dataType : ((APEXLangArrayDataType) apexLangDataType).getData()) {
                    deprecatedValues.add(dataType.rawValue);
                }
            } else {
                deprecatedValues.add(apexLangDataType.rawValue);
            }
        }

        Property property = new Property();
        property.setType(propertyTemplate.getProperty().getType().getValue());
        property.setDeprecatedValues(deprecatedValues.toArray(new String[0]));
        // maxLen is resolved in this order: the template's fixed value, then a numeric parameter
        // rounded to the nearest integer, then the template default. For example, 99.5 becomes
        // 100. It stays null when none applies.
        if (propertyTemplate.getProperty().getMaxLen() != null) {
            Integer maxLength = null;
            String maxlenPropertyId = propertyTemplate.getProperty().getMaxLen().getPropertyId();
            if (propertyTemplate.getProperty().getMaxLen().getValue() != null) {
                maxLength = Integer.parseInt(propertyTemplate.getProperty().getMaxLen().getValue());
            } else if (maxlenPropertyId != null && customAttributeComponent.getParameters().get(maxlenPropertyId) != null && customAttributeComponent.getParameters().get(maxlenPropertyId).getData() instanceof APEXLangNumericDataType) {
                maxLength = (int) Math.round(Double.parseDouble(customAttributeComponent.getParameters().get(maxlenPropertyId).getData().getValue()));
            } else if (propertyTemplate.getProperty().getMaxLen().getDefaultValue() != null) {
                maxLength = Integer.parseInt(propertyTemplate.getProperty().getMaxLen().getDefaultValue());
            }
            property.setMaxLen(maxLength);
        }
        // Text case is the template's fixed value, else the attribute's parameter value, else
        // null.
        if (propertyTemplate.getProperty().getTextCase() != null) {
            String textCase = null;
            String textCasePropertyId = propertyTemplate.getProperty().getTextCase().getPropertyId();
            if (propertyTemplate.getProperty().getTextCase().getValue() != null) {
                textCase = propertyTemplate.getProperty().getTextCase().getValue();
            } else if (textCasePropertyId != null && customAttributeComponent.getParameters().get(textCasePropertyId) != null) {
                textCase = customAttributeComponent.getParameters().get(textCasePropertyId).getValue();
            }
            property.setTextCase(textCase);
        }
        property.setName(propertyName);
        property.setInternal(false);
        // Boolean-like custom attributes always use "Y" and "N" as their yes and no values.
        property.setYesValue("Y");
        property.setNoValue("N");
        if (propertyTemplate.getProperty().getMultiValueDelimiter() != null) {
            property.setMultiValueDelimiter(propertyTemplate.getProperty().getMultiValueDelimiter().getValue());
        }

        List<Component> childrenComponents = pluginsChildren.get(customAttributeComponent);

        Template.Property.LOV lovDefinition = propertyTemplate.getProperty().getLov();
        if (lovDefinition != null) {
            LOV lov = new LOV();
            // When the template names a type property, the LOV type comes from that parameter via
            // valueOf, so its text must match a constant name. When the parameter is absent the
            // type stays unset. Otherwise the template's fixed type is used.
            if (lovDefinition.getType().getPropertyId() != null) {
                ComponentParameter lovTypeParameter = customAttributeComponent.getParameters().get(lovDefinition.getType().getPropertyId());
                if (lovTypeParameter != null) {
                    lov.setType(LOV.LOVType.valueOf(lovTypeParameter.getValue()));
                }
            } else {
                lov.setType(lovDefinition.getType().getValue());
            }
            lov.setComponentTypeId(lovDefinition.getComponentTypeId() != null ? lovDefinition.getComponentTypeId().getValue() : null);
            lov.setValues(new ArrayList<>());

            // Dynamic entries come from the attribute's own children of each entry component type.
            // A child becomes an entry only if it has both the name and return-value properties.
            if (childrenComponents != null && lovDefinition.getValues() != null) {
                for (Template.Property.LOV.LOVValue lovValue : lovDefinition.getValues()) {
                    String entryComponentTypeId = lovValue.getName().getComponentTypeId();
                    String entryNamePropertyId = lovValue.getName().getPropertyId();
                    String entryRPropertyId = lovValue.getR().getPropertyId();
                    String entryIsDeprecatedPropertyId = lovValue.getIsDeprecated().getPropertyId();
                    for (Component children : childrenComponents) {
                        if (children.getTypeId().equals(entryComponentTypeId)) {
                            ComponentParameter entryNameProperty = children.getParameters().get(entryNamePropertyId);
                            ComponentParameter entryRProperty = children.getParameters().get(entryRPropertyId);
                            ComponentParameter entryIsDeprecatedProperty = children.getParameters().get(entryIsDeprecatedPropertyId);

                            LOVValue lovVal = new LOVValue();
                            if (entryNameProperty != null) {
                                lovVal.setName(entryNameProperty.getValue());
                                if (entryRProperty != null) {
                                    lovVal.setR(entryRProperty.getValue());
                                    lovVal.setD(new HashMap<>());
                                    // Display texts are collected for each language key the
                                    // template defines. Keys the child lacks are left out of the
                                    // map.
                                    for (String langKey : lovValue.getD().keySet()) {
                                        String entryDPropertyId = lovValue.getD().get(langKey).getPropertyId();
                                        ComponentParameter entryDProperty = children.getParameters().get(entryDPropertyId);
                                        if (entryDProperty != null) {
                                            lovVal.getD().put(langKey, entryDProperty.getValue());
                                        }
                                    }
                                    if (entryIsDeprecatedProperty != null && (entryIsDeprecatedProperty.getData() instanceof APEXLangBooleanDataType)) {
                                        lovVal.setDeprecated(((APEXLangBooleanDataType) entryIsDeprecatedProperty.getData()).booleanValue());
                                    }

                                    lov.getValues().add(lovVal);
                                }
                            }
                        }
                    }
                }
            }
            // Static values from the template are appended after all dynamic entries. They are
            // added as the same objects, not copies.
            if (lovDefinition.getStaticValues() != null) {
                for (LOVValue lovVal : lovDefinition.getStaticValues()) {
                    lov.getValues().add(lovVal);
                }
            }
            property.setLov(lov);
        }
        return property;
    }

    /**
     * Returns the attribute's static id, or an empty string when the attribute has none.
     */
    private String getStaticIdValueFromComponent(Component customAttributeComponent, Plugins plugins) {
        ComponentParameter staticIdParameter = customAttributeComponent.getParameters().get(plugins.getCustomAttributes().getAttributeStaticIdPropertyId());
        String staticId = "";
        if (staticIdParameter != null) {
            staticId = staticIdParameter.getValue();
        }
        return staticId;
    }

    /**
     * For non-native plugins, drops everything up to and including the first "@" and prefixes
     * "plugin-". Both "x@Settings" and "Settings" become "plugin-Settings", while native plugins
     * keep the raw value. Without the parameter, the template's default group id is resolved to a
     * group name, or "" if the group is unknown.
     */
    private String getGroupNameValueFromComponent(Component customAttributeComponent, Template propertyTemplate, Metametadata metametadata) {
        ComponentParameter groupIdParameter = customAttributeComponent.getParameters().get(propertyTemplate.getProperty().getGroupId().getPropertyId());
        if (groupIdParameter != null) {
            if (nativePlugin) {
                return groupIdParameter.getValue();
            }
            String groupName = groupIdParameter.getValue();
            int atIndexGroupName = groupName.indexOf("@");
            if (atIndexGroupName >= 0) {
                groupName = groupName.substring(atIndexGroupName + 1);
            }
            return "plugin-" + groupName;
        }

        String groupId = propertyTemplate.getProperty().getGroupId().getDefaultValue();
        Group group = metametadata.getGroups().get(groupId);
        if (group == null) {
            return "";
        }
        return group.getName();
    }


    /**
     * Checks each declared scope's depending-on rule against the given component. It returns the
     * custom attributes whose scope passed, in their construction order. For example, if only
     * scope "A" passes, attributes with scope "B" or "" are left out.
     */
    public List<CustomAttribute> getCustomAttributes(Component component) {
        Set<String> pluginScopes = new HashSet<>();
        for (String scope : customAttributesScopes.keySet()) {
            if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component, customAttributesScopes.get(scope), metametadata)) {
                pluginScopes.add(scope);
            }
        }
        return customAttributes.stream().filter(customAttribute -> pluginScopes.contains(customAttribute.scope)).toList();
    }

    public boolean isNativePlugin() {
        return nativePlugin;
    }

    public String getInternalName() {
        return internalName;
    }

    public boolean isTemplatePlugin() {
        return templatePlugin;
    }

    /**
     * An inner class that holds the values resolved for one custom attribute. Its Property and
     * ComponentProperty are the descriptors built by the enclosing plugin.
     */
    public class CustomAttribute {

        /**
         * The attribute number parsed from the attribute-number property.
         */
        private Integer attribute;
        private String name;
        private String helpText;
        private String groupName;
        private String propertyName;
        private Property property;
        private ComponentType.ComponentProperty componentProperty;

        private String staticId;
        /**
         * The scope name compared against the visible scopes in getCustomAttributes.
         */
        private String scope;

        public CustomAttribute(Integer attribute, String name, String helpText, String groupName, String propertyName, String staticId, Property property, ComponentType.ComponentProperty componentProperty, String scope) {
            this.attribute = attribute;
            this.name = name;
            this.helpText = helpText;
            this.groupName = groupName;
            this.propertyName = propertyName;
            this.property = property;
            this.componentProperty = componentProperty;
            this.staticId = staticId;
            this.scope = scope;
        }

        public String getScope() {
            return scope;
        }

        public String getStaticId() {
            return staticId;
        }

        public ComponentType.ComponentProperty getComponentProperty() {
            return componentProperty;
        }

        public Integer getAttribute() {
            return attribute;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getHelpText() {
            return helpText;
        }

        public String getName() {
            return name;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public Property getProperty() {
            return property;
        }
    }

}
