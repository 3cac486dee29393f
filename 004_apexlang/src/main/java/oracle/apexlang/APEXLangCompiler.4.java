/*
 * Resolves one raw key/value parameter parsed from source into a typed ComponentParameter and
 * attaches it to the component it belongs to, using the metametadata definitions of component
 * types, properties, property types, groups and plugins. addParameterIntoComponent first gathers
 * candidate properties from the component, its plugin's custom attributes and, failing that, up to
 * two levels of related components, then keeps only candidates that are visible by their depend-on
 * rules. The chosen candidate's value is then converted: multiline blocks are checked and
 * normalized, static lists are mapped, plugin names install a ComponentPlugin, and component
 * references are looked up. The method is meant to be called over several passes: returning false
 * asks the caller to retry later, true means the parameter was consumed, either attached or
 * reported through the shared errors and warnings lists.
 */
package oracle.apexlang;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import oracle.apexlang.core.APEXLangArrayDataType;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangDataType;
import oracle.apexlang.core.APEXLangDataTypeFactory;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangNativePluginsCentralThemesLoader;
import oracle.apexlang.core.APEXLangReferenceDataType;
import oracle.apexlang.core.APEXLangStringDataType;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangValidationException;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.ComponentPlugin;
import oracle.apexlang.core.Location;
import oracle.apexlang.core.RawParameter;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * Holds the metametadata and plugin loader shared by all calls; addParameterIntoComponent only
 * reads them, apart from installing plugins and defaults on the component passed in.
 */
public class APEXLangCompiler {
    private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());

    /**
     * Source of every lookup in this class: component types, properties, property types, groups
     * and plugin property ids, all keyed by id strings.
     */
    private Metametadata metametadata;

    /**
     * Supplies native plugin types and the central theme plugin maps; most uses below check it for
     * null first, so plugin suggestions still work without it.
     */
    private APEXLangNativePluginsCentralThemesLoader pluginsLoader;

    /**
     * Taken from APEXLangCompilerUtils so multiline text blocks are matched the same way as in the
     * shared helpers; group 1 of a match is the language annotation.
     */
    private static Pattern MLT_REGEX = APEXLangCompilerUtils.MLT_REGEX;
    /**
     * Group 1 of a match is the key and group 2 the value; their offsets inside the token text
     * give the key and value ranges of the new parameter.
     */
    private final Pattern KEY_VALUE_REGEX = APEXLangCompilerUtils.KEY_VALUE_REGEX;

    /**
     * Result of a reference lookup: references maps a unique reference string (starting with "@"
     * or "@/") to the Location of the component that defines it, and filteredReferences holds
     * references that exist but whose conditions were not met, which only changes the error
     * message reported.
     */
    public record ReferenceAvailability(Map<String, Location> references, Set<String> filteredReferences) {

        /**
         * Null arguments become empty collections and non-null ones are wrapped in unmodifiable
         * views, so callers can always call get and contains without null checks and cannot change
         * the maps through the record.
         */
        public ReferenceAvailability(Map<String, Location> references, Set<String> filteredReferences) {
            this.references = references == null ? Collections.emptyMap() : Collections.unmodifiableMap(references);
            this.filteredReferences = filteredReferences == null ? Collections.emptySet() : Collections.unmodifiableSet(filteredReferences);
        }

        /**
         * Plain factory that goes through the null-normalizing constructor.
         */
        private static ReferenceAvailability of(Map<String, Location> references, Set<String> filteredReferences) {
            return new ReferenceAvailability(references, filteredReferences);
        }

        /**
         * Availability with no references at all; any reference looked up against it is reported
         * as not found on the final pass.
         */
        private static ReferenceAvailability empty() {
            return new ReferenceAvailability(Collections.emptyMap(), Collections.emptySet());
        }
    }

    /**
     * Returns false when the parameter cannot be placed yet (no match, several visible matches,
     * missing plugin parent, unresolved static value or reference) and finalPass is false; returns
     * true once it was attached or an error or log entry was produced. ignoreErrors turns an
     * unknown key into a logged warning instead of an error, and gettingContext skips plugin and
     * reference resolution.
     */
    private boolean addParameterIntoComponent(Component component, RawParameter rawParameter, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, String filename, boolean finalPass, boolean ignoreErrors, APEXLangCompilerContext appCtx, boolean gettingContext) {
        // Each candidate pairs a property with the component it would be added to, so inherited
        // properties end up on the related component, not on this one.
        List<PropertyCandidate> candidates = new ArrayList<>();

        String componentTypeId = component.getTypeId();
        ComponentType componentType = metametadata.getComponentTypes().get(componentTypeId);
        // Without a component type nothing can match; false leaves the parameter for a later pass.
        if (componentType == null) {
            LOGGER.warning("Something is wrong with metametadata!");
            return false;
        }

        // A parameter written without a group belongs to the component type's default group;
        // implicitGroup records that so the parameter can be told apart from one with an explicit
        // group.
        boolean implicitGroup = false;
        String groupName = rawParameter.getGroupName();
        if (groupName == null){
            Group defaultGroup = metametadata.getGroups().get(componentType.getDefaultGroupId());
            // When there is no default group the name falls back to "", so only properties whose
            // group is named "" can match.
            groupName =  defaultGroup != null ? defaultGroup.getName() : "";
            implicitGroup = defaultGroup != null;
        }

        // Scans every property of the component type and matches both the property name and the
        // group name, so the same key in two groups never clashes.
        for (String propertyKey : componentType.getProperties().keySet()){
            Property property = metametadata.getProperties().get(propertyKey);
            if (property == null) {
                LOGGER.warning("Something is wrong with metametadata!");
                continue;
            }
            PropertyType propertyType = metametadata.getPropertyTypes().get(property.getType());
            if (propertyType == null) {
                LOGGER.warning("Something is wrong with metametadata!");
                continue;
            }
            // A property with no group found can never match, because both branches below require
            // propertyGroup to be non-null.
            Group propertyGroup = metametadata.getGroups().get(property.getGroupId());

            // A key made of the property name plus "File" (for example "sourceFile" for a property
            // "source") also matches, but only for multiline or blob property types; that
            // candidate is flagged as a multiline file.
            if (property.getName().equals(rawParameter.getKey()) && propertyGroup != null && propertyGroup.getName().equals(groupName)){
                candidates.add(new PropertyCandidate(property, propertyKey, componentType.getProperties().get(propertyKey), false, component));
            } else if (((property.getName()+"File").equals(rawParameter.getKey())) && propertyGroup != null
              && propertyGroup.getName().equals(groupName)
              && (propertyType.isMultiLine()
              || propertyType.getDataType().equals("blob"))) {
                candidates.add(new PropertyCandidate(property, propertyKey, componentType.getProperties().get(propertyKey), false, component, true));
            }
        }

        //try to find any virtual property
        ComponentPlugin componentPlugin = component.getComponentPlugin();
        // Plugin custom attributes act as virtual properties matched by the same group and key
        // rules as real ones.
        if ( componentPlugin != null ) {
            for( ComponentPlugin.CustomAttribute customAttribute : componentPlugin.getCustomAttributes(component) ) {
                if (customAttribute.getGroupName().equals(groupName)
                  && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
                    // A fresh ComponentProperty is filled from the attribute's own, so only the
                    // LOV, default, required flag, help text, API parameter and depend-on rule are
                    // carried over.
                    ComponentType.ComponentProperty customProperty = new ComponentType.ComponentProperty();
                    customProperty.setLov(customAttribute.getComponentProperty().getLov());
                    customProperty.setDefaultValue(customAttribute.getComponentProperty().getDefaultValue());
                    customProperty.setIsRequired(customAttribute.getComponentProperty().getIsRequired());
                    customProperty.setHelpText(customAttribute.getComponentProperty().getHelpText());
                    customProperty.setApiParameter(customAttribute.getComponentProperty().getApiParameter());
                    customProperty.setDependingOn(customAttribute.getComponentProperty().getDependingOn());

                    candidates.add(new PropertyCandidate(customAttribute.getProperty(), customAttribute.getStaticId(),
                      customProperty, true, component));
                }
            }
        }

        //checking for inheritance of components:
        if (candidates.size()==0) {
            for ( Component currComponent : component.getRelatedComponentsFound() ) {
                // First level: properties and plugin attributes of each related component are
                // matched with the same name and group rules and assigned to that related
                // component.
                ComponentType oneToOneComponentType = metametadata.getComponentTypes().get(currComponent.getTypeId());

                for (String propertyKey : oneToOneComponentType.getProperties().keySet()) {
                    Property property = metametadata.getProperties().get(propertyKey);
                    if (property == null) {
                        LOGGER.warning("Something is wrong with metametadata!");
                        continue;
                    }
                    Group propertyGroup = metametadata.getGroups().get(property.getGroupId());

                    if (property.getName().equals(rawParameter.getKey()) && propertyGroup != null && propertyGroup.getName().equals(groupName)){
                        candidates.add(new PropertyCandidate(property, propertyKey, oneToOneComponentType.getProperties().get(propertyKey), false, currComponent));
                    }
                }

                //try to find any virtual property
                ComponentPlugin oneToOneComponentPlugin = currComponent.getComponentPlugin();
                if ( oneToOneComponentPlugin != null ) {
                    for( ComponentPlugin.CustomAttribute customAttribute : oneToOneComponentPlugin.getCustomAttributes(currComponent) ) {
                        if (customAttribute.getGroupName().equals(groupName)
                          && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
                            ComponentType.ComponentProperty customProperty = new ComponentType.ComponentProperty();
                            customProperty.setLov(customAttribute.getComponentProperty().getLov());
                            customProperty.setDefaultValue(customAttribute.getComponentProperty().getDefaultValue());
                            customProperty.setIsRequired(customAttribute.getComponentProperty().getIsRequired());
                            customProperty.setHelpText(customAttribute.getComponentProperty().getHelpText());
                            customProperty.setApiParameter(customAttribute.getComponentProperty().getApiParameter());
                            customProperty.setDependingOn(customAttribute.getComponentProperty().getDependingOn());

                            candidates.add(new PropertyCandidate(customAttribute.getProperty(), customAttribute.getStaticId(),
                              customProperty, true, currComponent));
                        }
                    }
                }

                // Second level: components related to the first-level component are searched as
                // well; their virtual properties come from the first-level component's plugin, and
                // only when that plugin exists.
                for (Component oneToOneComponent : currComponent.getRelatedComponentsFound()) {
                    ComponentType oneToOneComponentType2 = metametadata.getComponentTypes().get(oneToOneComponent.getTypeId());

                    for (String propertyKey : oneToOneComponentType2.getProperties().keySet()) {
                        Property property = metametadata.getProperties().get(propertyKey);
                        if (property == null) {
                            LOGGER.warning("Something is wrong with metametadata!");
                            continue;
                        }
                        Group propertyGroup = metametadata.getGroups().get(property.getGroupId());

                        if (property.getName().equals(rawParameter.getKey()) && propertyGroup != null && propertyGroup.getName().equals(groupName)){
                            candidates.add(new PropertyCandidate(property, propertyKey, oneToOneComponentType2.getProperties().get(propertyKey), false, oneToOneComponent));
                        }
                    }

                    if ( oneToOneComponentPlugin != null ) {
                        //try to find any virtual property
                        for( ComponentPlugin.CustomAttribute customAttribute : oneToOneComponentPlugin.getCustomAttributes(oneToOneComponent) ) {
                            if (customAttribute.getGroupName().equals(groupName)
                              && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
                                ComponentType.ComponentProperty customProperty = new ComponentType.ComponentProperty();
                                customProperty.setLov(customAttribute.getComponentProperty().getLov());
                                customProperty.setDefaultValue(customAttribute.getComponentProperty().getDefaultValue());
                                customProperty.setIsRequired(customAttribute.getComponentProperty().getIsRequired());
                                customProperty.setHelpText(customAttribute.getComponentProperty().getHelpText());
                                customProperty.setApiParameter(customAttribute.getComponentProperty().getApiParameter());
                                customProperty.setDependingOn(customAttribute.getComponentProperty().getDependingOn());

                                candidates.add(new PropertyCandidate(customAttribute.getProperty(), customAttribute.getStaticId(),
                                  customProperty, true, oneToOneComponent));
                            }
                        }
                    }
                }
            }
        }

        // No property anywhere matches the key; on the final pass it is reported (or only logged
        // with ignoreErrors) and consumed, earlier passes return false so later parameters or
        // defaults may still make it match.
        if (candidates.size()==0){
            if (finalPass) {
                if (ignoreErrors){
                    LOGGER.warning("Error on: " + filename + " for component " + componentType.getName().getSingular() + " it has an invalid property (soft error): For property: "+rawParameter.getKey() +  " L" + rawParameter.getLine());
                }else{
                    //couldn't find a property for that key -> error
                    errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Invalid property: " + rawParameter.getKey(), rawParameter.getStart(), rawParameter.getKey(), rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null));
                }
                return true;
            }else{
                return false;
            }
        }

        Property property = null;
        String propertyId = "";
        ComponentType.ComponentProperty componentProperty = null;
        Boolean pluginParameter = false;
        Component currComponent = null;
        boolean isMultilineFile = false;

        // Candidates whose depend-on rule is not satisfied by their target component's current
        // parameters are dropped, so e.g. two same-named properties that depend on different
        // values of a type property leave only one visible candidate.
        List<PropertyCandidate> candidatesVisible = new ArrayList<PropertyCandidate>();
        if ( candidates.size() > 0 ) {
            for ( PropertyCandidate candidateProperty : candidates ) {
                if ( APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(candidateProperty.getComponentToAssignProperty(), candidateProperty.getComponentProperty().getDependingOn(), metametadata)) {
                    candidatesVisible.add(candidateProperty);
                }
            }
        }
        // Exactly one visible candidate is required; with none or several, earlier passes wait,
        // and on the final pass property stays null and the key is reported as invalid below.
        if ( candidatesVisible.size() == 1 ) {
            propertyId = candidatesVisible.get(0).getPropertyKey();
            property = candidatesVisible.get(0).getProperty();
            componentProperty = candidatesVisible.get(0).getComponentProperty();
            pluginParameter = candidatesVisible.get(0).isPluginProperty();
            currComponent = candidatesVisible.get(0).getComponentToAssignProperty();
            isMultilineFile = candidatesVisible.get(0).isMultilineFile();
        } else if ( candidates.size() > 0 && finalPass == false ) {
            //wait until another property has been added (defaults or another parameter)
            return false;
        }

        // Reached only on the final pass when zero or more than one candidate stayed visible.
        if (property == null){
            if (ignoreErrors){
                LOGGER.warning("Error on: " + filename + " for component " + componentType.getName().getSingular() + " it has an invalid property (soft error): For property: "+rawParameter.getKey() +  " L" + rawParameter.getLine());
            }else{
                //couldn't find a property for that key -> error
                errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Invalid property: " + rawParameter.getKey(), rawParameter.getStart(), rawParameter.getKey(), rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null));
            }
            return true;
        }

        PropertyType propertyType = metametadata.getPropertyTypes().get(property.getType());
        // The API data type comes from the component property's API parameter and defaults to
        // "string" when none is declared.
        ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
        String dataType = apiParameter == null ? null : apiParameter.getDataType();
        List<APEXLangSuggestion> suggestions = null;
        if (dataType == null)
            dataType = "string";

        // Boolean properties always offer "true" and "false" as value suggestions, even when no
        // error occurs.
        if ("boolean".equals(propertyType.getDataType())) {
            suggestions = APEXLangSuggestion.fromStrings(List.of("true", "false"), APEXLangSuggestion.SuggestionType.VALUE);
        }

        try {
            // Yes and no values fall back to the property type's defaults when missing or empty;
            // they are passed to the data type factory to convert boolean values.
            String yesValue = property.getYesValue();
            if (yesValue == null || yesValue.equals(""))
                yesValue = propertyType.getDefaultYesValue();

            String noValue = property.getNoValue();
            if (noValue == null || noValue.equals(""))
                noValue = propertyType.getDefaultNoValue();

            // Unlike the yes and no values, an empty delimiter is kept; only null falls back to
            // the type default, and a delimiter that is still null makes arrays invalid below.
            String multivalueDelimiter = property.getMultiValueDelimiter();
            if (multivalueDelimiter == null)
                multivalueDelimiter = propertyType.getDefaultMultiValueDelimiter();

            String value = rawParameter.getValue();
            // Only values starting with three backticks on multiline property types are treated as
            // text blocks; other multiline values are used as written.
            if (propertyType.isMultiLine() && value.startsWith("```")) {
                Matcher m = MLT_REGEX.matcher(value);
                String errMsg = null; // set when there are any validation issues

                if (m.matches()) {
                    String annotation = m.group(1);
                    // An empty annotation such as a bare fence is treated as no annotation at all,
                    // so it is accepted for every property.
                    if (annotation != null && annotation.isEmpty()) {
                        annotation = null;
                    }
                    // The accepted annotations are the property type's language and, for a tag
                    // such as "de-CH", also its prefix "de"; a language starting with "-" adds no
                    // prefix because dashPos must be greater than 0.
                    String lang = propertyType.getLanguage();
                    List<String> supportedLangTags = new ArrayList<>();
                    if (lang != null) {
                        supportedLangTags.add(lang);
                        int dashPos = lang.indexOf("-");
                        if (dashPos > 0) {
                            // we could help user by adding the language part as valid language annotation
                            // e.g. if lang is "en-US", we add "en" as valid annotation as well
                            supportedLangTags.add(lang.substring(0, dashPos));
                        }
                    }
                    if (supportedLangTags.isEmpty() && annotation != null) {
                        errMsg = "Language annotation should not be set for this property";
                    } else if (!supportedLangTags.isEmpty() && annotation != null && !supportedLangTags.contains(annotation)) {
                        if (supportedLangTags.size() == 1) {
                            errMsg = "Language annotation should be \"" + lang + "\" for this property";
                        } else {
                            String langs = supportedLangTags.stream().map((t) -> "\"" + t + "\"").collect(Collectors.joining(","));
                            errMsg = "Language annotation should be one of " + langs + " for this property";
                        }
                    } else {
                        // The block is normalized against the backtick column of the raw parameter
                        // only when the annotation is acceptable; with an error the raw block text
                        // is kept and processing still continues.
                        value = APEXLangCompilerUtils.getNormalizedText(value,
                          APEXLangCompilerUtils.getBackTickColumn(rawParameter));
                    }
                } else {
                    errMsg = "Badly formatted multiline text block";
                }

                if (errMsg != null) {
                    // Something is not right with the multiline text block format:
                    // add a syntax error carrying the position information.
                    errors.add(new APEXLangSyntaxError(
                      rawParameter.getLine(),
                      rawParameter.getColumn(),
                      errMsg,
                      rawParameter.getStart(),
                      rawParameter.getKey(),
                      rawParameter.getStart(),
                      rawParameter.getEnd(),
                      filename,
                      APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null));
                }
            }

            // When set, this value replaces the parsed value in string and array data below, which
            // is how static list values and plugin names are stored.
            String plsqlData = null;
            // Static and event lists build a throwaway data type from the raw value and hand it,
            // with a fresh suggestions list, to resolveStaticLovs, whose returned text becomes
            // plsqlData.
            if (property.getLov() != null && (property.getLov().getType() == LOV.LOVType.STATIC || property.getLov().getType() == LOV.LOVType.EVENTS)) {
                APEXLangDataType data = APEXLangDataTypeFactory.createDataType(value, propertyType.getDataType(), yesValue, noValue, dataType, rawParameter.isArray(), multivalueDelimiter, componentProperty.getApiExpression());
                suggestions = new ArrayList<>();
                plsqlData = resolveStaticLovs(property, rawParameter, data, filename, errors, ignoreErrors, suggestions, appCtx);
            }

            //push all plugins to suggestions
            if ( property.getLov() != null && property.getLov().getType() == LOV.LOVType.PLUGINS && !gettingContext ) {
                //find the right plugin type to give to the function
                String parentPropertyId = componentProperty != null
                  && componentProperty.getLov() != null
                  && componentProperty.getLov().getParents() != null
                  ? componentProperty.getLov().getParents()[0].getPropertyId() : null;
                // Only the first LOV parent is used; its component type id names the ancestor
                // whose property selects the plugin type.
                String parentComponentTypeId = parentPropertyId != null ? componentProperty.getLov().getParents()[0].getComponentTypeId() : null;

                // Walks up the parent chain until a component of the parent type is found; with no
                // parent type the loop does not move and the cursor stays on this component.
                Component cursor = component;
                while ( parentComponentTypeId != null && cursor != null && cursor.getTypeId() != parentComponentTypeId ) {
                    //search parent
                    cursor = cursor.getParent();
                }
                // The required ancestor is not present, so the plugin cannot be chosen yet and the
                // parameter waits.
                if ( cursor == null ) {
                    return false;
                }

                // By default every plugin type the component type accepts is searched; a value on
                // the ancestor's parent property narrows this to that single type.
                String[] pluginTypes = component.getComponentType().getPlugin().getTypes();
                String pluginTypePropertyValue = null;
                if ( parentPropertyId != null && cursor.getParameters().get(parentPropertyId) != null ) {
                    pluginTypePropertyValue = cursor.getParameters().get(parentPropertyId).getValue();
                }
                if ( pluginTypePropertyValue != null ) {
                    pluginTypes = new String[] { pluginTypePropertyValue };
                }
                // A parent property is declared but the ancestor has no value for it yet, so the
                // plugin type is unknown and the parameter waits for another pass.
                if ( parentPropertyId != null && pluginTypePropertyValue == null ) {
                    return false;
                }

                String pluginName = value; //the plugin should ONLY be the name itself.
                String labelPropertyId = metametadata.getPlugins().getLabelPropertyId();
                String helpTextPropertyId = metametadata.getPlugins().getHelpTextPropertyId();

                // All five maps share the same prefixed key, so every found plugin keeps its
                // component, children map, native and central-theme flags and plugin type
                // together.
                suggestions = new ArrayList<>();
                Map<String, Component> pluginsFound = new HashMap<>();
                Map<String, Map<Component, List<Component>>> pluginsChildrenMap = new HashMap<>();
                Map<String, Boolean> nativePluginMap = new HashMap<>();
                Map<String, Boolean> centralThemeMap = new HashMap<>();
                Map<String, String> pluginTypeMap = new HashMap<>();
                if (pluginTypes != null) {
                    for (String pt : pluginTypes) {

                        //push central theme templates for this theme
                        String appId = appCtx.getCentralThemeAppId();
                        String themeId = appCtx.getCentralThemeThemeId();
                        if ( appId != null && pluginsLoader != null && pluginsLoader.getCentralThemePluginTypesMapPerAppId() != null
                          && pluginsLoader.getCentralThemePluginTypesMapPerAppId().get(appId) != null
                          && pluginsLoader.getCentralThemePluginTypesMapPerAppId().get(appId).get(themeId) != null ) {
                            Map<String, Component> centralThemePlugins = pluginsLoader.getCentralThemePluginTypesMapPerAppId().get(appId).get(themeId).get(pt);
                            if ( centralThemePlugins != null ) {
                                for ( String centralTheme : centralThemePlugins.keySet() ) {
                                    String key = "themeTemplateComponent/" + centralTheme;
                                    pluginsFound.put(key, centralThemePlugins.get(centralTheme));
                                    pluginsChildrenMap.put(key, pluginsLoader.getPluginsChildren());
                                    centralThemeMap.put(key,true);
                                    nativePluginMap.put(key,false);
                                    pluginTypeMap.put(key, pt);
                                }
                            }
                        }

                        Map<Component, List<Component>> componentChildrenMap = appCtx.getPluginChildrenMap();
                        //to be able to find shadow plugins also
                        for ( Component currComponentPluginChildren : appCtx.getPluginChildrenMap().keySet() ) {
                            if ( currComponentPluginChildren.getTypeId().equals(metametadata.getPlugins().getComponentTypeId()) ){
                                ComponentParameter typePropertyId = currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getTypePropertyId());
                                if ( typePropertyId == null)
                                    continue;

                                String pluginTypeFound = typePropertyId.getValue();
                                if ( pt.equals(pluginTypeFound) ) {
                                    //add plugin
                                    boolean isTemplateComponent = currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getTypePropertyId()) != null &&
                                      "TEMPLATE COMPONENT".equals(currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getTypePropertyId()).getValue());
                                    ComponentParameter themePropertyParameter = currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getThemePropertyId());
                                    boolean themeTemplate = themePropertyParameter != null;
                                    // A plugin with a theme property belongs to a theme and is
                                    // offered only when its theme, with one leading "@" removed,
                                    // equals the current theme; for example "@MyTheme" matches a
                                    // current theme "MyTheme".
                                    if ( themeTemplate ) {
                                        String themePropertyValue = themePropertyParameter.getValue();
                                        if (themePropertyValue.indexOf("@") == 0) {
                                            themePropertyValue = themePropertyValue.substring(1);
                                        }
                                        if ( appCtx.getCurrentTheme() == null || !appCtx.getCurrentTheme().equals(themePropertyValue)) {
                                            continue;
                                        }
                                    }
                                    // Theme templates take precedence over template components, so
                                    // a themed template component gets the
                                    // "themeTemplateComponent/" prefix.
                                    String prefix = themeTemplate ? "themeTemplateComponent/" : isTemplateComponent ? "appTemplateComponent/" : "plugin/";
                                    ComponentParameter externalIdComponentParameter = currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getApexLangNamePropertyId());
                                    String externalIdentifier = externalIdComponentParameter != null
                                      ? externalIdComponentParameter.getValue() : null;
                                    // Plugins without an APEXlang name cannot be referenced by
                                    // value and are skipped.
                                    if (externalIdentifier == null) continue;
                                    String key = prefix + externalIdentifier;
                                    pluginsFound.put(key, currComponentPluginChildren);
                                    pluginsChildrenMap.put(key, componentChildrenMap);
                                    nativePluginMap.put(key, false);
                                    centralThemeMap.put(key, false);
                                    pluginTypeMap.put(key, pt);
                                }
                            }
                        }
                        // Native plugins are added last, so for a key already found as a central
                        // theme or application plugin the native entry overwrites it in every map.
                        if ( pluginsLoader != null && pluginsLoader.getPluginTypesMap().get(pt) != null ) {
                            for (String key : pluginsLoader.getPluginTypesMap().get(pt).keySet()) {
                                pluginsFound.put(key, pluginsLoader.getPluginTypesMap().get(pt).get(key));
                                pluginsChildrenMap.put(key, pluginsLoader.getPluginsChildren());
                                centralThemeMap.put(key,false);
                                nativePluginMap.put(key,true);
                                pluginTypeMap.put(key, pt);
                            }
                        }
                    }
                }
                Map<String,String> pluginNameMap = null;
                Map<String,String> pluginHelpTextMap = null;
                // The maps are reset per entry so a plugin without a label or help text does not
                // inherit the previous plugin's; both are keyed only by "en".
                for( Map.Entry<String, Component> entry : pluginsFound.entrySet() ) {
                    // each suggestion only carries its own plugin's label and help text
                    pluginNameMap = null;
                    pluginHelpTextMap = null;
                    ComponentParameter labelPropertyParam = entry.getValue().getParameters().get(labelPropertyId);
                    ComponentParameter helpTextPropertyParam = entry.getValue().getParameters().get(helpTextPropertyId);
                    if ( labelPropertyParam != null && labelPropertyParam.getValue() != null ) {
                        pluginNameMap = new HashMap<>();
                        pluginNameMap.put("en", labelPropertyParam.getValue());
                    }
                    if ( helpTextPropertyParam != null &&helpTextPropertyParam.getValue() != null ) {
                        pluginHelpTextMap = new HashMap<>();
                        pluginHelpTextMap.put("en", helpTextPropertyParam.getValue());
                    }
                    suggestions.add(new APEXLangSuggestion(
                      APEXLangSuggestion.SuggestionType.VALUE, entry.getKey(), pluginNameMap, pluginHelpTextMap, null));
                }
                // Suggestions are ordered by their full key, so all "plugin/..." keys sort
                // together, and so on.
                suggestions.sort(Comparator.comparing(APEXLangSuggestion::getValue));
                // The value must equal a full key including its prefix, e.g. "plugin/MY_PLUGIN"; a
                // match installs the plugin on the component and then adds its default values
                // through the two helpers.
                Component componentFound = pluginsFound.get(pluginName);
                if (componentFound != null){
                    component.setComponentPlugin(new ComponentPlugin(componentFound, pluginsChildrenMap.get(pluginName), component.getComponentType().getPlugin(), pluginTypeMap.get(pluginName), metametadata, nativePluginMap.get(pluginName), centralThemeMap.get(pluginName)));
                    addDefaltToCurrentComponent(component);
                    addDefaultValuesForPlugin(component);
                }

                // An APEXLangException thrown here is caught at the end of the method and reported
                // as an invalid property error.
                if (component.getComponentType().getPlugin() == null || component.getComponentType().getPlugin().getPropertyId() == propertyId) {
                    throw new APEXLangException("invalid plugin type");
                }
                ComponentPlugin pluginFound = component.getComponentPlugin();
                // When no plugin is installed, the error lists every key that was found and
                // carries the sorted suggestions; plsqlData stays null and the raw value is kept.
                if ( pluginFound == null ){
                    String validPlugins = "Valid plugins are: \n";
                    if (pluginsFound != null) {
                        for (String validPluginName : pluginsFound.keySet()) {
                            validPlugins += validPluginName + "\n";
                        }
                    }
                    //plugin wasn't found, add an error.
                    errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Plugin not found for " + componentType.getName().getSingular() + " component: " + value + "\n" + validPlugins, rawParameter.getStart(), "", rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.PLUGIN_NOT_FOUND, suggestions));
                }else{
                    plsqlData = pluginFound.getName();
                }
            }

            // Array syntax is only allowed for properties with a multi-value delimiter; the
            // parameter is consumed without being added.
            if (rawParameter.isArray() && (multivalueDelimiter == null)){
                errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Property: " + rawParameter.getKey() + ", does not support Arrays", rawParameter.getStart(), rawParameter.getKey(), rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null));
                return true;
            }

            APEXLangDataType data = APEXLangDataTypeFactory.createDataType(value, propertyType.getDataType(), yesValue, noValue, dataType, rawParameter.isArray(), multivalueDelimiter, componentProperty.getApiExpression());

            // For string data, a resolved static or plugin value replaces the parsed one first and
            // is then trimmed when the property type asks for it.
            if (data instanceof APEXLangStringDataType dt) {
                if (plsqlData != null)
                    dt.setValue(plsqlData);
                if (Boolean.TRUE.equals(propertyType.getTrimValue())) {
                    dt.setValue(dt.getValue().trim());
                }
            }

            // A resolved value for an array property is split on newlines, one element per line.
            if (data instanceof APEXLangArrayDataType && plsqlData != null){
                ((APEXLangArrayDataType)data).setValue(plsqlData.split("\n"));
            }

            //validate value with propertyType, except for component references, which are resolved below
            if ( property.getLov() == null || property.getLov().getType() != LOV.LOVType.COMPONENT ) {
                // Validation against the property and its type can throw
                // APEXLangValidationException, which skips attaching the parameter and is reported
                // with its own error type.
                data.validate(property, propertyType);
            }

            // Key and value offsets are relative to the token text; e.g. with start 100, a key
            // ending at 4 and a value starting at 6 give a key range ending at 104 and a value
            // starting at 106. Without a match both offsets are 0 and both ranges begin at the
            // start.
            String tokenString = rawParameter.getToken().getText();
            Matcher m = KEY_VALUE_REGEX.matcher(tokenString);
            int keyEndOffset = 0;
            int valueStartOffset = 0;
            if(m.matches()) {
                keyEndOffset = m.end(1);
                valueStartOffset = m.start(2);
            }

            // The end position is one past the raw parameter's end, and the parameter belongs to
            // the chosen candidate's component, which may be a related component.
            ComponentParameter componentParameter = new ComponentParameter(currComponent,
                    data,
                    rawParameter.getStart(),
                    rawParameter.getStart() + keyEndOffset,
                    rawParameter.getStart() + valueStartOffset,
                    rawParameter.getEnd() + 1,
                    rawParameter.getLine(),
                    rawParameter.getColumn(),
                    true,
                    implicitGroup,
                    property,
                    pluginParameter,
                    false,
                    componentProperty,
                    suggestions,
                      isMultilineFile
            );

            //find the proper reference (if is there any)
            if (property.getLov() != null && property.getLov().getType() == LOV.LOVType.COMPONENT && !gettingContext) {
                ComponentType.LOVScope lovScope = componentProperty.getLov() != null ? componentProperty.getLov().getScope() : null;
                try{
                    // References are only resolved from string data; arrays or other types end up
                    // as a REFERENCE_NOT_FOUND error.
                    if (!(data instanceof APEXLangStringDataType))
                        throw new APEXLangException("Invalid reference: " + value);

                    suggestions = new ArrayList<>();

                    APEXLangStringDataType stringData = (APEXLangStringDataType)data;

                    String ref = value;
                    boolean notFlag = false;
                    boolean supportsNotFlag = false;
                    // A leading "!" is read as a negation only when the list supports it;
                    // otherwise it stays part of the reference text.
                    if (property.getLov().isNotSupported()){
                        supportsNotFlag = true;
                        if (ref.startsWith("!")){
                            notFlag = true;
                            ref = ref.substring(1);
                        }
                    }

                    // Reference availability is computed for this property and component; its keys
                    // become suggestions alongside the static value names.
                    ReferenceAvailability referenceAvailability = getReferenceAvailability(property, componentProperty, component, appCtx);
                    Map<String, String> staticValues = new HashMap<>();
                    // Static values map each display name to the stored value, so a plain name is
                    // replaced by its stored form.
                    if (property.getLov().getValues() != null) {
                        for (LOVValue lovValue : property.getLov().getValues()) {
                            staticValues.put(lovValue.getName(), lovValue.getR());
                        }
                        suggestions.addAll(APEXLangSuggestion.fromStrings(staticValues.keySet(), APEXLangSuggestion.SuggestionType.VALUE));
                    }
                    if (referenceAvailability != null) {
                        suggestions.addAll(APEXLangSuggestion.fromStrings(referenceAvailability.references().keySet(), APEXLangSuggestion.SuggestionType.VALUE));
                    }
                    if (suggestions.size() > 0) {
                        componentParameter.setSuggestions(suggestions);
                    }

                    // A value without "@" is looked up among the static values; an unknown name
                    // waits on earlier passes and becomes an error only on the final pass.
                    if (!ref.startsWith("@") && property.getLov().getValues() != null) {
                        if ((staticValues.get(ref) == null)) {
                            if (finalPass) {
                                throw new APEXLangException("Value not found: " + ref);
                            } else {
                                return false;
                            }
                        }

                        stringData.setValue(staticValues.get(ref));
                        stringData.setSupportsNotFlag(supportsNotFlag);
                        // Static matches become reference data with no target component and an
                        // empty app id, carrying the negation settings.
                        componentParameter.setData(new APEXLangReferenceDataType(
                          stringData.getValue(), null, "", stringData, false, supportsNotFlag, notFlag, componentProperty.getApiExpression()
                        ));
                    } else if (ref.startsWith("@/")) {
                        //at this point you are looking for a reference from another application
                        String refAppId = "null";
                        String refValue = ref.substring(2);

                        //if the componentProperty has a single hierarchy
                        if ( componentProperty.getLov() != null && componentProperty.getLov().getHierarchyComponentTypeIds() != null ) {
                            // Each "/" segment must match one hierarchy component type; e.g.
                            // "@/appA/home" with two hierarchy ids and a first id of "1000" gives
                            // refAppId "appA" and refValue "home".
                            String[] hierarchyIdentifiers = refValue.split("/");

                            //it should match the hierachyIdentifiers number with the hierarchy component type ids
                            if ( hierarchyIdentifiers.length != componentProperty.getLov().getHierarchyComponentTypeIds().length ) {
                                //couldn't find this reference
                                throw new APEXLangException("Reference not found: " + ref + " invalid identifier");
                            }

                            //we are looking for an application reference
                            if ( componentProperty.getLov().getHierarchyComponentTypeIds().length > 0
                              && "1000".equals(componentProperty.getLov().getHierarchyComponentTypeIds()[0]) ) {
                                refAppId = hierarchyIdentifiers[0];

                                refValue = String.join("/",Arrays.copyOfRange(hierarchyIdentifiers, 1, hierarchyIdentifiers.length));
                            }
                        }
                        // A reference into another application is still resolved locally when that
                        // app id has a subscribed central theme.
                        boolean subscribedCentralTheme = false; //even from a different app, a reference to a subscribed Central Theme has to be resolved
                        if ( !"null".equals(refAppId) && pluginsLoader.hasCentralTheme(refAppId) ) {
                            subscribedCentralTheme = true; //cross-reference check
                        }
                        // References into other applications are stored as given, with no target
                        // component, and are not checked here.
                        if ( !"null".equals(refAppId) && !subscribedCentralTheme ) {
                            //global reference (APPID format must be ignored)
                            componentParameter.setData(new APEXLangReferenceDataType(
                              refValue, null, refAppId, stringData, subscribedCentralTheme, supportsNotFlag, notFlag, componentProperty.getApiExpression()
                            ));
                        }else{
                            // Local and central-theme references are checked by rebuilding the
                            // unique key the referenced component type would produce, so different
                            // spellings of the same reference find the same entry.
                            ComponentType refCompType = metametadata.getComponentTypes().get(property.getLov().getComponentTypeId());
                            if (refCompType == null)
                                throw new APEXLangException("Reference not found: " + ref + " invalid ComponentType");

                            //check that the ref is going to point to the same thing
                            String uniqueReference = "@/" + refCompType.buildStringReference(refValue, metametadata);
                            // For a central theme reference the key is the app id plus the
                            // remaining path, without going through buildStringReference.
                            if (!refAppId.equals("null"))
                                uniqueReference = "@/" + refAppId + "/" + refValue;

                            Location referencedLocation = referenceAvailability.references().get(uniqueReference);
                            if (referencedLocation == null){
                                // On the final pass, a reference that exists but whose conditions
                                // were filtered out gets its own message instead of "Reference not
                                // found".
                                if (finalPass){
                                    if (referenceAvailability.filteredReferences().contains(uniqueReference)) {
                                        throw new APEXLangException("Conditions not met for reference: " + ref);
                                    }
                                    else {
                                        throw new APEXLangException("Reference not found: " + ref);
                                    }
                                }else{
                                    //wait until the last pass, the reference may be defined later in compilation order
                                    return false;
                                }
                            }
                            // The resolved reference keeps the target component from the
                            // availability map, with the central-theme flag set.
                            componentParameter.setData(new APEXLangReferenceDataType(
                              refValue, referencedLocation.getComponent(), refAppId, stringData, true, supportsNotFlag, notFlag, componentProperty.getApiExpression()
                            ));
                        }
                    } else {
                        // A plain "@" reference is resolved within the current application by the
                        // same unique-key rebuild, with an empty app id.
                        ComponentType refCompType = metametadata.getComponentTypes().get(property.getLov().getComponentTypeId());
                        if (refCompType == null)
                            throw new APEXLangException("Reference not found: " + ref + " invalid ComponentType");

                        String refValue = ref.substring(1);
                        //check that the ref is going to point to the same thing
                        String uniqueReference = "@" + refCompType.buildStringReference(refValue, metametadata);

                        Location referencedLocation = referenceAvailability.references().get(uniqueReference);
                        if (referencedLocation == null){
                            if (finalPass){
                                if (referenceAvailability.filteredReferences().contains(ref)) {
                                    throw new APEXLangException("Conditions not met for reference: " + ref);
                                } else {
                                    throw new APEXLangException("Reference not found: " + ref);
                                }
                            }else{
                                //wait until the last pass, the reference may be defined later in compilation order
                                return false;
                            }
                        }
                        componentParameter.setData(new APEXLangReferenceDataType(
                          refValue, referencedLocation.getComponent(), "", stringData, false, supportsNotFlag, notFlag, componentProperty.getApiExpression())
                        );
                    }
                }catch (APEXLangException e){
                    // Reference failures are reported against the component's file with the
                    // collected suggestions; the parameter is still attached below with the data
                    // it had before the failure.
                    errors.add(new APEXLangSyntaxError(componentParameter.getLine(), componentParameter.getColumn(), e.getMessage(), componentParameter.getRange().getStart(), "", componentParameter.getRange().getStart(), componentParameter.getRange().getEnd(), component.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
                }
            }

            //Deprecated
            String[] showForValuesList = property.getDeprecatedValues();
            if (showForValuesList == null || showForValuesList.length == 0) {
                currComponent.addParameter(propertyId, componentParameter);
                return true;
            }

            boolean isVisible = false;
            Set<String> showForValuesSet = new HashSet<>(Arrays.asList(showForValuesList));
            // For arrays one element passing shouldShowValue is enough to accept the whole
            // parameter.
            if (data instanceof APEXLangArrayDataType) {
                for (APEXLangDataType currData : ((APEXLangArrayDataType) data).getData()) {
                    if (APEXLangCompilerUtils.shouldShowValue(showForValuesSet, currData.getValue())) {
                        isVisible = true;
                        break;
                    }
                }
            } else {
                isVisible = APEXLangCompilerUtils.shouldShowValue(showForValuesSet, data.getValue());
            }

            // Accepted deprecated values are attached with a deprecation warning; others give an
            // error and the parameter is not attached.
            if (isVisible) {
                warnings.add(APEXLangWarning.createPropertyDeprecationWarning(componentParameter, property.getName()));
                currComponent.addParameter(propertyId, componentParameter);
            } else {
                errors.add(new APEXLangSyntaxError(
                        componentParameter.getLine(),
                        componentParameter.getColumn(),
                        "Property " + property.getName() + " is deprecated with a not allowed value.",
                        componentParameter.getColumn(),
                        property.getName(),
                        componentParameter.getRange().getStart(),
                        componentParameter.getRange().getEnd(),
                        componentParameter.getComponent().getFilename(),
                        APEXLangSyntaxError.ErrorType.DEPRECATED_PROPERTY_ERROR,
                        null
                ));
            }
            return true;

        }catch (APEXLangValidationException x){
            // Validation exceptions keep their own error type; any other APEXLangException becomes
            // an invalid property error, and in both cases the parameter is consumed without being
            // attached.
            errors.add(APEXLangSyntaxError.buildError(x.getMessage(), x.getErrorType(), rawParameter, filename, suggestions));
        }catch (APEXLangException x){
            errors.add(APEXLangSyntaxError.buildError(x.getMessage(), APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, rawParameter, filename, suggestions));
        }

        // Reached only after an exception, so a failing parameter is never retried on a later
        // pass.
        return true;
    }
}
