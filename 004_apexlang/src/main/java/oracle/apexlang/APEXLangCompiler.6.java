/*
 * Resolves which components a reference-typed property may point to, and fills in default values
 * for required properties that the source left unset, using the metametadata for component types,
 * properties and property types. getAvailableReference collects candidates from the scopes picked
 * by an LOV scope (ancestors, workspace, page, global page, theme, parent property) and returns
 * them as an immutable ReferenceAvailability. addDefaultValues walks each component and two levels
 * of related components and calls addDefaultValueRecursiveForDependsOn. That method first fills
 * defaults for the properties a property depends on, and only then adds its own default, so
 * visibility rules can see the values they test. checkPropertyVisibleComponentParameters removes
 * parameters that a depending-on rule hides.
 */
package oracle.apexlang;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangDataType;
import oracle.apexlang.core.APEXLangDataTypeFactory;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangReferenceDataType;
import oracle.apexlang.core.APEXLangStringDataType;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.ComponentPlugin;
import oracle.apexlang.core.Location;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.ComponentType.ApiParameter;
import oracle.apexlang.metametadata.ComponentType.ComponentProperty;
import oracle.apexlang.metametadata.ComponentType.DependingOn;
import oracle.apexlang.metametadata.ComponentType.LOVScope;
import oracle.apexlang.metametadata.ComponentType.Parents;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * Holds no per-call state apart from the metametadata field, so each method works only on the
 * components and context passed to it.
 */
public class APEXLangCompiler {
    /**
     * Used only to report a data type that cannot be built for a default value; that failure is
     * logged and never raised.
     */
    private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());

    /**
     * Source of component type, property and property type definitions for every lookup below; the
     * methods read it without a null check, so it must be set before any of them runs.
     */
    private Metametadata metametadata;

    /**
     * Builds the set of components that a reference property of type componentTypeId may name from
     * the given component. Each scope block adds its candidates through
     * addComponentToAvailableReference, passing a prefix: "@" for local scopes, "@/" for the
     * global page and theme scopes, and "@/<appId>/" for central theme apps. The same filter and
     * the same two collections are used for every scope. The theme-ancestor block at the end runs
     * whatever lovScope is, while the other blocks run only for their matching scope.
     */
    ReferenceAvailability getAvailableReference(
            Component component,
            APEXLangCompilerContext appCtx,
            LOVScope lovScope,
            String lovScopeComponentTypeId,
            String componentTypeId,
            DependingOn filter,
            Parents[] parents) {

        // Accumulators shared by every scope below; the returned record wraps them without
        // copying.
        Map<String, Location> references = new HashMap<>();
        Set<String> filteredOut = new HashSet<>();

        // The first component stored in the workspace under this fixed key serves as `app`; it
        // stays null when the map is empty, and the workspace and theme blocks check for that
        // before using it.
        Map<String, Component> referenceAppFromWorkspace = appCtx.getComponentsFromWorkspace("1000");
        Component app = referenceAppFromWorkspace.size() > 0 ? referenceAppFromWorkspace.values().iterator().next() : null;

        //grab the references from the related ancestor components
        if (lovScopeComponentTypeId != null) {
            // Collects references scoped under each ancestor in the chain of the LOV scope's type,
            // then under the nearest such ancestor.
            List<Component> ancestorChain = APEXLangCompilerUtils.findAncestorChain(component, lovScopeComponentTypeId);
            for (Component ancestor : ancestorChain) {
                Map<String, Component> referenceFromScope = appCtx.getComponentsFromComponentScope(ancestor, componentTypeId);
                addComponentToAvailableReference(referenceFromScope, "@", component, filter, references, filteredOut);
            }

            Component ancestor = APEXLangCompilerUtils.findAncestorComponent(component, lovScopeComponentTypeId);
            if (ancestor != null) {
                Map<String, Component> referenceFromScope = appCtx.getComponentsFromComponentScope(ancestor, componentTypeId);
                addComponentToAvailableReference(referenceFromScope, "@", component, filter, references, filteredOut);
            }
        }

        //grab references from the workspace;
        if (LOVScope.WORKSPACE.equals(lovScope)) {
            // THEMES SCOPE
            for (Map.Entry<String, Map<String, Map<String, Component>>> centralThemeComponentEntry
                    : getPluginsLoader().getCentralThemesWorkspaceScopeMap().entrySet()) {
                // Key of the central theme app; it becomes part of the prefix, so equal names from
                // different apps stay distinct.
                String appId = centralThemeComponentEntry.getKey();
                if (centralThemeComponentEntry.getValue().get(componentTypeId) != null) {
                    Map<String, Component> referenceFromScope = centralThemeComponentEntry.getValue().get(componentTypeId);
                    addComponentToAvailableReference(referenceFromScope, "@/" + appId + "/", component, filter, references, filteredOut);
                }
            }
            // Workspace-wide components come next, then those scoped under `app` when it exists.
            addComponentToAvailableReference(appCtx.getComponentsFromWorkspace(componentTypeId), "@", component, filter, references, filteredOut);
            if (app != null) {
                Map<String, Component> referenceFromApp = appCtx.getComponentsFromComponentScope(app, componentTypeId);
                addComponentToAvailableReference(referenceFromApp, "@", component, filter, references, filteredOut);
            }

        }

        //grab references from the page
        if (LOVScope.PAGE.equals(lovScope) || LOVScope.PAGE_AND_GLOBAL.equals(lovScope)) {
            // The nearest page ancestor; the type check below makes sure the match really is a
            // page before its scoped components are added.
            Component ancestor = APEXLangCompilerUtils.findAncestorComponent(component, metametadata.getMapping().getPage().getPageId().getComponentTypeId());
            if (ancestor != null) {
                if (ancestor.getTypeId().equals(metametadata.getMapping().getPage().getPageId().getComponentTypeId())) {
                    Map<String, Component> referenceFromScope = appCtx.getComponentsFromComponentScope(ancestor, componentTypeId);
                    addComponentToAvailableReference(referenceFromScope, "@", component, filter, references, filteredOut);
                }
            }
        }

        // grab references from the page and global page
        if (LOVScope.PAGE_AND_GLOBAL.equals(lovScope)) {
            // Pages are keyed by their id as a string, so the global page number is turned into a
            // string key before the lookup.
            Map<String, Component> pagesMap = appCtx.getComponentsFromComponentScope(
                    app, metametadata.getMapping().getPage().getPageId().getComponentTypeId());
            Component globalPageComponent = pagesMap.get("" + appCtx.getGlobalPage());
            if (globalPageComponent != null) {
                Map<String, Component> referenceFromScope = appCtx.getComponentsFromComponentScope(globalPageComponent, componentTypeId);
                addComponentToAvailableReference(referenceFromScope, "@/", component, filter, references, filteredOut);
            }
        }

        // Theme component type id, used by the THEME scope and by the theme-ancestor block at the
        // end.
        String themeComponentTypeId = metametadata.getMapping().getTheme().getSubscribedFrom().getComponentTypeId();
        if (LOVScope.THEME.equals(lovScope)) {
            //cross app themes.
            Map<String, Map<String, Component>> centralThemeComponentMap =
                    getPluginsLoader().getCentralThemesWorkspaceScopeMap().get(appCtx.getCentralThemeAppId());
            // Central theme lookup: the app's central theme id picks the map, the theme id picks
            // the theme component, and that component's scope map gives the components of the
            // requested type.
            if (centralThemeComponentMap != null) {
                Map<String, Component> externalIdComponentMap = centralThemeComponentMap.get(themeComponentTypeId);
                if (externalIdComponentMap != null && externalIdComponentMap.get(appCtx.getCentralThemeThemeId()) != null) {
                    Component themeComponent = externalIdComponentMap.get(appCtx.getCentralThemeThemeId());
                    Map<String, Map<String, Component>> compTypeExternalIdComponentMap =
                            getPluginsLoader().getCentralThemesComponentScopeMap()
                                    .get(appCtx.getCentralThemeAppId()).get(themeComponent);
                    if (compTypeExternalIdComponentMap != null
                            && compTypeExternalIdComponentMap.get(componentTypeId) != null) {

                        Map<String, Component> referenceFromScope = compTypeExternalIdComponentMap.get(componentTypeId);
                        addComponentToAvailableReference(referenceFromScope, "@/", component, filter, references, filteredOut);
                    }
                }
            }

            //local app theme
            if (app != null) {
                // The local app's current theme, found among the themes scoped under `app`, adds
                // its own scoped components with the "@" prefix.
                Map<String, Component> referenceFromWorkspace = appCtx.getComponentsFromComponentScope(app, themeComponentTypeId);
                if (referenceFromWorkspace.get(appCtx.getCurrentTheme()) != null) {
                    Component themeComponent = referenceFromWorkspace.get(appCtx.getCurrentTheme());
                    Map<String, Component> referenceFromScope = appCtx.getComponentsFromComponentScope(
                            themeComponent, componentTypeId);
                    addComponentToAvailableReference(referenceFromScope, "@", component, filter, references, filteredOut);
                }
            }
        }

        // Each Parents entry names a property on the component itself (no type given) or on its
        // direct parent (type must match). When that property holds a resolved reference,
        // components scoped under the referenced component become available.
        if (LOVScope.PARENT_PROPERTY.equals(lovScope) && parents != null) {
            for (Parents par : parents) {
                Component parent = null;
                if (par.getComponentTypeId() == null) {
                    // if the parent is not defined, use the actual component as a parent.
                    parent = component;
                } else {
                    // otherwise use the direct parent when it has the requested type.
                    if (component.getParent() != null && par.getComponentTypeId().equals(component.getParent().getTypeId())) {
                        // Only the direct parent is tested, never a higher ancestor; if the types
                        // differ, this entry adds nothing.
                        parent = component.getParent();
                    }
                }

                if (parent != null) {
                    ComponentParameter parentProperty = null;
                    if (par.getPropertyId() != null) {
                        // A property id takes precedence; otherwise a plugin attribute is used,
                        // and only when the parent's plugin name matches.
                        parentProperty = parent.getParameters().get(par.getPropertyId());
                    } else if (par.getPluginName() != null && par.getPluginAttributeStaticId() != null) {
                        if (par.getPluginName().equals(parent.getPluginName())) {
                            parentProperty = parent.getParameters().get(par.getPluginAttributeStaticId());
                        }
                    }
                    // Only reference data with a resolved target adds candidates; unresolved
                    // references are skipped.
                    if (parentProperty != null && (parentProperty.getData() instanceof APEXLangReferenceDataType)) {
                        Component parentPropertyReference = ((APEXLangReferenceDataType) parentProperty.getData()).getReferencedComponent();
                        if (parentPropertyReference != null) {
                            Map<String, Component> referenceFromScope = appCtx.getComponentsFromComponentScope(
                                    parentPropertyReference, componentTypeId);
                            addComponentToAvailableReference(referenceFromScope, "@", component, filter, references, filteredOut);
                        }
                    }
                }
            }
        }

        // When the component sits under a subscribed theme, the theme definition gives the
        // referenced app and theme ids. Components of the requested type scoped under that central
        // theme are then added, whatever lovScope is.
        Component themeAncestor = APEXLangCompilerUtils.findAncestorComponent(component, themeComponentTypeId);
        if (themeAncestor != null) {
            if (themeComponentTypeId.equals(themeAncestor.getTypeId())) {
                APEXLangCompilerUtils.ThemeDefinition td = APEXLangCompilerUtils.getThemeDefinition(
                        metametadata.getMapping().getTheme().getSubscribedFrom(), themeAncestor);
                if (td != null) {
                    Map<String, Map<String, Component>> externalIdComponentMap =
                            getPluginsLoader().getCentralThemesWorkspaceScopeMap().get(td.getRefAppId());
                    if (externalIdComponentMap != null
                            && externalIdComponentMap.get(themeComponentTypeId) != null) {
                        if (getPluginsLoader().getCentralThemesComponentScopeMap()
                                .get(td.getRefAppId()) != null) {
                            Component themeComponent =
                                    externalIdComponentMap.get(themeComponentTypeId).get(td.getThemeId());
                            Map<String, Map<String, Component>> compTypeExternalIdComponentMap =
                                    getPluginsLoader().getCentralThemesComponentScopeMap().get(
                                            td.getRefAppId()).get(themeComponent);
                            if (compTypeExternalIdComponentMap != null
                                    && compTypeExternalIdComponentMap.get(componentTypeId) != null) {
                                Map<String, Component> referenceFromScope =
                                        compTypeExternalIdComponentMap.get(componentTypeId);
                                addComponentToAvailableReference(referenceFromScope, "@/", component, filter, references, filteredOut);
                            }
                        }
                    }
                }
            }
        }

        // The collections are wrapped as unmodifiable views, so callers cannot change the result.
        return ReferenceAvailability.of(references, filteredOut);
    }

    /**
     * Result of a reference lookup: names mapped to locations, plus the names that the DependingOn
     * filter removed.
     */
    public record ReferenceAvailability(Map<String, Location> references, Set<String> filteredReferences) {
        /**
         * A null argument becomes an empty collection and a non-null one is wrapped read-only, so
         * neither accessor ever returns null.
         */
        public ReferenceAvailability {
            references = references == null ? Collections.emptyMap() : Collections.unmodifiableMap(references);
            filteredReferences = filteredReferences == null ? Collections.emptySet() : Collections.unmodifiableSet(filteredReferences);
        }

        private static ReferenceAvailability of(Map<String, Location> references, Set<String> filteredReferences) {
            return new ReferenceAvailability(references, filteredReferences);
        }

        private static ReferenceAvailability empty() {
            return new ReferenceAvailability(Collections.emptyMap(), Collections.emptySet());
        }
    }

    /**
     * Removes from each component every parameter whose depending-on rule makes it invisible,
     * judged against the component's current parameters.
     */
    void checkPropertyVisibleComponentParameters(List<Component> componentsParameters) {
        Set<String> componentPropertyToBeDeleted = new HashSet<>();
        for (Component currentComponent : componentsParameters) {
            for (Map.Entry<String, ComponentParameter> currentParameter : currentComponent.getParameters().entrySet()) {
                // The component type and a property definition for each parameter key must exist
                // in the metametadata; lookups are done without null checks.
                ComponentProperty componentProperty = metametadata.getComponentTypes().get(currentComponent.getTypeId()).getProperties().get(currentParameter.getKey());
                boolean propertyVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(currentComponent, componentProperty.getDependingOn(), metametadata);
                if (!propertyVisible) {
                    componentPropertyToBeDeleted.add(currentParameter.getKey());
                }
            }
            // Keys are removed only after the entry iteration finishes, because removing while
            // iterating the parameter map would break the iteration.
            for (String deletedPropertyKey : componentPropertyToBeDeleted) {
                currentComponent.getParameters().remove(deletedPropertyKey);
            }
            // Cleared so one component's hidden keys are never removed from the next component.
            componentPropertyToBeDeleted.clear();
        }
    }

    /**
     * Adds default values to each listed component and to its related components two levels deep.
     * Only the top-level component also gets required API-parameter defaults.
     */
    void addDefaultValues(List<Component> componentParameters,
                          List<APEXLangSyntaxError> errors) {
        // One try around the whole loop: the first APEXLangException stops the remaining
        // components and becomes a single ADDING_DEFAULTS_ERROR with no position.
        try {
            for (Component currentComponent : componentParameters) {
                // add default values, if a property is required.
                Set<String> componentPropertyIds = metametadata.getComponentTypes().get(currentComponent.getTypeId()).getProperties().keySet();
                for (String componentPropertyId : componentPropertyIds) {
                    // For each property of the component's type, the required API-parameter
                    // default, the depending-on default and the plugin defaults are applied in
                    // that order.
                    addDefaultValueForRequiredApiParameter(currentComponent, componentPropertyId);
                    addDefaultValueRecursiveForDependsOn(currentComponent, componentPropertyId, false, currentComponent.getTypeId());
                    addDefaultValuesForPlugin(currentComponent);
                }
                // also add default values to the related components, two levels deep
                for (Component oneToOneComponent : currentComponent.getRelatedComponentsFound()) {
                    // Related components get plugin defaults first, then depending-on defaults for
                    // each property of their own type; their related components are handled the
                    // same way.
                    addDefaultValuesForPlugin(oneToOneComponent);
                    componentPropertyIds = metametadata.getComponentTypes().get(oneToOneComponent.getTypeId()).getProperties().keySet();
                    for (String componentPropertyId : componentPropertyIds) {
                        addDefaultValueRecursiveForDependsOn(oneToOneComponent, componentPropertyId, false, oneToOneComponent.getTypeId());
                    }
                    for (Component oneToOneToOneComponent : oneToOneComponent.getRelatedComponentsFound()) {
                        addDefaultValuesForPlugin(oneToOneToOneComponent);
                        ComponentType oneToOneToOneComponentType = metametadata.getComponentTypes().get(oneToOneToOneComponent.getTypeId());
                        componentPropertyIds = oneToOneToOneComponentType.getProperties().keySet();
                        for (String componentPropertyId : componentPropertyIds) {
                            addDefaultValueRecursiveForDependsOn(oneToOneToOneComponent, componentPropertyId, false, oneToOneToOneComponent.getTypeId());
                        }
                    }
                }

            }
        } catch (APEXLangException e) {
            errors.add(new APEXLangSyntaxError(0, 0, "Failed to add default values: " + e.getMessage(), 0, "", 0, 0, "", APEXLangSyntaxError.ErrorType.ADDING_DEFAULTS_ERROR, null));
        }
    }

    //default values are added to parameters used in conditions of parameters:
    // it's needed to display the later correctly (it's existence is dependent of these)
    void addDefaultValueRecursiveDependingOnConditions(Component component, DependingOn dependingOn) {
        // A null rule adds nothing; a rule with conditions is a group and is walked recursively,
        // and each leaf adds a default for its property id in its component type.
        if (dependingOn == null) return;
        if (dependingOn.getConditions() != null) {
            for (DependingOn dependingOnConditions : dependingOn.getConditions()) {
                addDefaultValueRecursiveDependingOnConditions(component, dependingOnConditions);
            }
        } else {
            addDefaultValueRecursiveForDependsOn(component, dependingOn.getPropertyId(), false, dependingOn.getComponentTypeId());
        }
    }

    /**
     * Adds a default value for parameterId to the component, or to an ancestor of componentTypeId,
     * when the property is required and has a default. Before adding, it returns early if the
     * parameter already exists, if the raw source still holds it as pending, or if the needed
     * metadata is missing. With customAttribute set, the property comes from the plugin's custom
     * attributes matched by static id.
     */
    void addDefaultValueRecursiveForDependsOn(
            Component component,
            String parameterId,
            boolean customAttribute,
            String componentTypeId) {

        Component currComponent = component;

        // An existing parameter, whether written in the source or added earlier, always wins,
        // which also keeps repeated calls from adding a duplicate.
        ComponentParameter parameter = currComponent.getParameters().get(parameterId);

        //the parameter exists: no default value needed
        if (parameter != null) return;

        Component componentCursor;
        //this the ancestor component with raw component (so with PendingRawParameters)
        componentCursor = APEXLangCompilerUtils.findAncestorComponent(component, componentTypeId);
        // Climbs from the ancestor of the requested type to the first component that still has a
        // raw component, which holds the parameters not yet resolved.
        while (componentCursor != null && componentCursor.getRawComponent() == null) {
            componentCursor = componentCursor.getParent();
        }

        ComponentProperty componentProperty = null;
        Property property = null;
        if (customAttribute) {
            // Custom attributes are searched by static id; the first match gives both the
            // component property and the property, and with no match both stay null.
            List<ComponentPlugin.CustomAttribute> customAttributes = currComponent.getComponentPlugin().getCustomAttributes(currComponent);
            for (ComponentPlugin.CustomAttribute customAttributeLocal : customAttributes) {
                if (customAttributeLocal.getStaticId().equals(parameterId)) {
                    componentProperty = customAttributeLocal.getComponentProperty();
                    property = customAttributeLocal.getProperty();
                    break;
                }
            }
        } else {
            // Built-in properties come from the component's own type definition and from the
            // global property table, both keyed by parameterId.
            componentProperty = component.getComponentType().getProperties().get(parameterId);
            property = metametadata.getProperties().get(parameterId);
        }

        // A parameter still pending in the raw source means the source defines it, so adding a
        // default could conflict.
        if (componentProperty != null && componentCursor != null && componentCursor.getRawComponent() != null) {
            //check if this property is defined in the pending raw parameters.
            //if it's defined we don't add the default value because the component defines it.
            if (componentCursor.getRawComponent().findPendingParameter(
                    componentProperty.getGroupName(), componentProperty.getPropertyName()) != null) return;

            //this block of code handles the use case where the componentProperty doesn't define the group,
            //but it's in the default group of the ancestor component
            if (componentProperty.getGroupId() != null
                    && componentProperty.getGroupId().equals(componentCursor.getComponentType().getDefaultGroupId())) {
                // A property in the ancestor's default group may be written without a group name,
                // so the pending lookup is repeated with a null group.
                if (componentCursor.getRawComponent().findPendingParameter(
                        null, componentProperty.getPropertyName()) != null) return;

            }
        }

        ComponentType componentType = null;

        String currentComponentTypeId = (componentType == null ? currComponent.getTypeId() : componentTypeId);

        if (!currComponent.getTypeId().equals(currentComponentTypeId)) {

            //look for the ancestor of the requested type
            Component componentCursorInternal = currComponent;
            do {
                if (componentCursorInternal.getParent() != null) componentCursorInternal = componentCursorInternal.getParent(); else break;
            } while (!componentCursorInternal.getTypeId().equals(currentComponentTypeId));

            //no ancestor of that type: the component type stays unknown
            if (componentCursorInternal.getTypeId().equals(currentComponentTypeId)) {
                componentType = metametadata.getComponentTypes().get(componentCursorInternal.getTypeId());
                currComponent = componentCursorInternal;
            }
        } else {
            // The component type is looked up by currentComponentTypeId; a null result ends the
            // method below.
            componentType = metametadata.getComponentTypes().get(currentComponentTypeId);
        }

        // Checked again because currComponent may have been moved to an ancestor, which may
        // already hold the parameter.
        parameter = currComponent.getParameters().get(parameterId);

        if (parameter != null) return;

        if (componentType == null) return;

        if (property == null) return;

        PropertyType propertyType;

        // The property's type supplies the data type and the fallback yes/no values used when
        // building the default.
        propertyType = metametadata.getPropertyTypes().get(property.getType());

        if (componentProperty == null) return;

        //if it's deprecated we consider it to not be mandatory, because the fact is
        //this property has been renamed, not that this property is required.
        if (property.getDeprecatedValues() != null && property.getDeprecatedValues().length > 0) {
            componentProperty.setIsRequired(false);
        }

        // Only a required property that has a default gets a value; for all others nothing is
        // added.
        boolean isRequired = component.isPropertyRequired(parameterId, customAttribute, metametadata);
        if (isRequired && componentProperty.getDefaultValue() != null) {
            //important this line should stay after the isRequired, since if there is pending unresolved elements,
            //we don't want to create a default value which could be conflicting.
            if(APEXLangCompilerUtils.hasPendingRawParameters(componentCursor, componentProperty.getDependingOn(), metametadata)) return;

            //first add default values to the parameters this property depends on
            if (componentProperty.getDependingOn() != null) {
                // Each condition is handled by property id, then by plugin attribute static id; a
                // nested group is walked recursively, so the values the visibility check reads
                // exist first.
                for (DependingOn dependingOn : componentProperty.getDependingOn().getConditions()) {
                    if (dependingOn.getPropertyId() != null) {
                        addDefaultValueRecursiveForDependsOn(currComponent, dependingOn.getPropertyId(), customAttribute, dependingOn.getComponentTypeId());
                    } else if (dependingOn.getPluginAttributeStaticId() != null) {
                        addDefaultValueRecursiveForDependsOn(currComponent, dependingOn.getPluginAttributeStaticId(), customAttribute, dependingOn.getComponentTypeId());
                    } else {
                        addDefaultValueRecursiveDependingOnConditions(currComponent, dependingOn);
                    }
                }
            }

            // Visibility is judged only after the dependencies have their defaults; a hidden
            // property gets no value.
            boolean propertyVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(currComponent, componentProperty.getDependingOn(), metametadata);
            if (propertyVisible) {
                String yesValue = property.getYesValue();
                // An empty or null yes/no value on the property falls back to its property type's
                // defaults.
                if (yesValue == null || yesValue.equals("")) {
                    yesValue = propertyType.getDefaultYesValue();
                }
                String noValue = property.getNoValue();
                if (noValue == null || noValue.equals("")) {
                    noValue = propertyType.getDefaultNoValue();
                }

                List<APEXLangSuggestion> suggestions = null;

                ApiParameter apiParameter = componentProperty.getApiParameter();
                String dataType = (apiParameter == null ? null : apiParameter.getDataType());
                String value = componentProperty.getDefaultValue();
                String plsqlValue = null;
                // For a static LOV, a default that equals a value's return value is shown by that
                // value's name, while the return value is kept as plsqlValue; for example a
                // default matching R "X" named "Ex" gives value "Ex" and plsqlValue "X".
                if (property.getLov() != null) {
                    if (LOV.LOVType.STATIC.equals(property.getLov().getType())) {
                        for (LOVValue lovValue : property.getLov().getValues()) {
                            if (value != null && value.equals(lovValue.getR())) {
                                plsqlValue = value;
                                value = lovValue.getName();
                                break;
                            }
                        }
                    }
                }

                // Boolean defaults become "true" when the default equals the yes value and "false"
                // otherwise, for example default "Y" with yes value "Y" gives "true", and
                // suggestions offer both words.
                if ("boolean".equals(propertyType.getDataType())) {
                    value = (componentProperty.getDefaultValue().equals(yesValue) ? "true" : "false");
                    suggestions = APEXLangSuggestion.fromStrings(List.of("true", "false"), APEXLangSuggestion.SuggestionType.VALUE);
                }
                // A colon-separated default becomes a newline-separated list, for example "A:B"
                // becomes "A\nB", and is passed on as multi-valued with ":" as the separator.
                String[] values = value.split(":");
                if (values.length > 1) {
                    value = String.join("\n", values);
                }

                try {
                    APEXLangDataType data = APEXLangDataTypeFactory.createDataType(
                            value, propertyType.getDataType(), yesValue, noValue, dataType, values.length > 1, ":", componentProperty.getApiExpression());
                    // For a string data type, the stored value is set back to the LOV return value
                    // so the name is used only for display.
                    if (data instanceof APEXLangStringDataType && plsqlValue != null) {
                        ((APEXLangStringDataType) data).setValue(plsqlValue);
                    }

                    // The default has no source text, so it spans the whole range, line and column
                    // of the component that receives it.
                    currComponent.addParameter(parameterId, new ComponentParameter(
                            currComponent,
                            data,
                            currComponent.getRange().getStart(),
                            currComponent.getRange().getEnd(),
                            currComponent.getRange().getStart(),
                            currComponent.getRange().getEnd(),
                            currComponent.getLine(),
                            currComponent.getColumn(),
                            false,
                            true,
                            property,
                            customAttribute,
                            false,
                            componentProperty,
                            suggestions));
                } catch (APEXLangException x) {
                    // A failed data type is logged and no parameter is added; the caller gets no
                    // error.
                    LOGGER.severe("Cannot create datatype: " + x);
                }
            }
        }


    }

}
