/*
 * Compiles APEX Lang component parameters against a metadata model. It turns list-of-values
 * property text into stored return values, builds list entries for plugin events, attaches plugin
 * bind variables to action template and action position references, and gathers the components a
 * component-typed property may point at. Failures are appended as APEXLangSyntaxError entries to a
 * list the caller supplies, so one pass can report many problems. Value suggestions are collected
 * alongside so that errors can offer valid choices. Every method reads the shared metametadata
 * field, so it must be set before any of them runs.
 */
package oracle.apexlang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import oracle.apexlang.core.APEXLangArrayDataType;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangDataType;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangStringDataType;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.Location;
import oracle.apexlang.core.Position;
import oracle.apexlang.core.RawParameter;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangCompiler {

    /**
     * Receives soft-error warnings in place of syntax errors when LOV validation runs with
     * ignoreErrors set.
     */
    private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());
    /**
     * Metadata model consulted for LOV definitions, property types, groups and plugin property
     * ids. It is read both directly and through getMetametadata().
     */
    private Metametadata metametadata;

    /**
     * Pairs the references a property may point at, keyed by prefixed name, with the names that
     * were in scope but removed by a depending-on filter. The filtered names are kept apart from
     * the usable ones.
     */
    public record ReferenceAvailability(Map<String, Location> references, Set<String> filteredReferences) {

        public ReferenceAvailability {
            // Null inputs become empty collections and non-null ones are wrapped in unmodifiable
            // views, so the record cannot be changed through its accessors. The views still
            // reflect any later changes the caller makes to the maps passed in.
            references = references == null ? Collections.emptyMap() : Collections.unmodifiableMap(references);
            filteredReferences = filteredReferences == null ? Collections.emptySet() : Collections.unmodifiableSet(filteredReferences);
        }

        private static ReferenceAvailability of(Map<String, Location> references, Set<String> filteredReferences) {
            return new ReferenceAvailability(references, filteredReferences);
        }

        /**
         * Used when a property has no component LOV, so callers always get a non-null result.
         */
        private static ReferenceAvailability empty() {
            return new ReferenceAvailability(Collections.emptyMap(), Collections.emptySet());
        }
    }

    /**
     * Translates a raw LOV parameter into its stored return value: each display name in data is
     * looked up by name and replaced with that entry's R value. Only STATIC and EVENTS lists are
     * handled; for any other property the raw text comes back unchanged. All active list entries
     * are appended to suggestions. An unknown name either adds a LOV_NOT_FOUND error or, with
     * ignoreErrors, only logs a warning.
     */
    private String resolveStaticLovs(Property property, RawParameter rawParameter,
                                     APEXLangDataType data, String filename, List<APEXLangSyntaxError> errors, Boolean ignoreErrors, List<APEXLangSuggestion> suggestions, APEXLangCompilerContext appCtx) {
        // This default is kept when the property has no static or events LOV, and it is also the
        // offending text reported in errors.
        String result = rawParameter.getValue();
        if (property.getLov() != null && (property.getLov().getType() == LOV.LOVType.STATIC || property.getLov().getType() == LOV.LOVType.EVENTS)) {
            List<LOVValue> lovsList = new ArrayList<>();
            switch (property.getLov().getType()) {
                case STATIC -> {
                    //lovs are defined in metametadata property
                    lovsList.addAll(property.getLov().getValues());
                }
                case EVENTS -> {
                    //events lovs can be defined in metametadata, native plugins or local plugins
                    lovsList.addAll(getMetametadata().getEvents());
                    // Plugins from the application context get the PLUGIN_ prefix and a plugin-
                    // marker in their names, while loader-provided ones get the NATIVE_ prefix.
                    // This keeps return values from the two sources apart even when the plugins
                    // share names.
                    lovsList.addAll(getPluginEventsLovs(appCtx.getPluginChildrenMap(), "PLUGIN_"));
                    lovsList.addAll(getPluginEventsLovs(getPluginsLoader().getPluginsChildren(), "NATIVE_"));
                }
                default -> {
                    return null;
                }
            }

            List<APEXLangSuggestion> lovSuggestions = new ArrayList<APEXLangSuggestion>();
            // Deprecated and internal entries are hidden from suggestions but stay in lovsList, so
            // existing values that use them still resolve.
            lovsList.stream().filter(lovv -> !lovv.isDeprecated() && !lovv.isInternal()).forEach(l -> lovSuggestions
                    .add(new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.VALUE, l.getName(), l.getD(),
                            l.getHelpText(), null)));
            // Sorted by display name. Any error below carries the whole caller list, not just
            // these entries.
            lovSuggestions.sort((s1, s2) -> s1.getValue().compareTo(s2.getValue()));
            suggestions.addAll(lovSuggestions);

            // The valid-value text in error messages lists every entry, deprecated and internal
            // ones included, one per line.
            List<String> possibles = lovsList.stream().map(lovv -> lovv.getName()).toList();
            PropertyType propertyType = getMetametadata().getPropertyTypes().get(property.getType());
            Group group = getMetametadata().getGroups().get(property.getGroupId());
            // The group name comes from the metadata group when the id resolves, otherwise from
            // the name stored on the property.
            String groupName = group!=null?group.getName():property.getGroupName();
            boolean lovFound = false;
            String validLovs = possibles.stream().collect(Collectors.joining("\n-"));

            // Scalar value: it is compared with each entry's name through toString. The loop does
            // not stop at a match, so if two entries share a name, the later entry's return value
            // wins.
            if (!(data instanceof APEXLangArrayDataType)) {
                for (LOVValue value : lovsList) {
                    if (value.getName().equals(data.toString())) {
                        result = value.getR();
                        lovFound = true;
                    }
                }

                if (!lovFound) {
                    if (ignoreErrors) {
                        LOGGER.warning("Error on: " + filename + " it has an invalid LOV property (soft error): For property: " + rawParameter.getKey() + " Line: " + rawParameter.getLine());
                    } else {
                        errors.add(new APEXLangSyntaxError(
                                rawParameter.getLine(),
                                rawParameter.getColumn(),
                                "Invalid LOV required parameter: " + groupName + " - " + property.getName() + " (" + propertyType.getDataType() + ")" + "\nValid parameters are: " + validLovs,
                                rawParameter.getStart(),
                                result,
                                rawParameter.getStart(),
                                rawParameter.getEnd(),
                                filename,
                                APEXLangSyntaxError.ErrorType.LOV_NOT_FOUND,
                                suggestions)
                        );
                    }
                }
            } else {
                // Array value: each element is translated on its own, using the first matching
                // entry. Elements that match nothing add an error or warning and are left out of
                // the joined result. For example, elements a and b whose entries return A and B
                // give the text A, newline, B.
                List<String> arrayResult = new ArrayList<>();
                APEXLangArrayDataType dataArray = (APEXLangArrayDataType) data;
                for (APEXLangDataType entry : dataArray.getData()) {
                    // Reset for each element so that one match cannot hide a later miss.
                    lovFound = false;
                    for (LOVValue value : lovsList) {
                        if (value.getName().equals(entry.toString())) {
                            arrayResult.add(value.getR());
                            lovFound = true;
                            break;
                        }
                    }

                    if (!lovFound) {
                        if (ignoreErrors) {
                            LOGGER.warning("Error on: " + filename + " it has an invalid LOV property (soft error): For property: " + rawParameter.getKey() + " L" + rawParameter.getLine());
                        } else {
                            errors.add(new APEXLangSyntaxError(
                                    rawParameter.getLine(),
                                    rawParameter.getColumn(),
                                    "Invalid LOV required parameter: " + groupName + " - " + property.getName() + " (" + propertyType.getDataType() + ")" + "\nValid parameters are: " + validLovs,
                                    rawParameter.getStart(),
                                    result,
                                    rawParameter.getStart(),
                                    rawParameter.getEnd(),
                                    filename,
                                    APEXLangSyntaxError.ErrorType.LOV_NOT_FOUND,
                                    suggestions)
                            );
                        }
                    }
                }
                // An empty array, or one where nothing matched, yields an empty string.
                result = String.join("\n", arrayResult);
            }
        }
        return result;
    }

    /**
     * Builds LOV entries for the events declared by plugins: for each plugin component, every
     * child of the metadata's plugin event type becomes one entry. The display name is type
     * name/[plugin-]name/event name, and the return value is prefix, static id, type and event
     * value joined by bars. For example, a Region plugin named chart with event refresh under
     * PLUGIN_ gives Region/plugin-chart/refresh. Only the name and return value are set on each
     * entry.
     */
    List<LOVValue> getPluginEventsLovs(Map<Component, List<Component>> pluginChildrenMap, String pluginPrefix) {
        List<LOVValue> pluginLovs = new ArrayList<>();
        for (Component pluginComponent : pluginChildrenMap.keySet()) {
            List<Component> pluginChildren = pluginChildrenMap.get(pluginComponent);
            for (Component eventComponent : pluginChildren) {
                // Children of other types are skipped, so plugins without events add nothing.
                if (eventComponent.getTypeId().equals(getMetametadata().getPlugins().getEvents().getComponentTypeId())) {
                    String pluginStaticId = pluginComponent.getParameters().get(metametadata.getPlugins().getInternalNamePropertyId()).getData().toString();
                    String pluginApexLangName = pluginComponent.getParameters().get(metametadata.getPlugins().getApexLangNamePropertyId()).getData().toString();
                    String pluginType = pluginComponent.getParameters().get(metametadata.getPlugins().getTypePropertyId()).getData().getValue().toString();
                    // The raw type code is turned into its display name through the type
                    // property's LOV. If no LOV value has that code, get() throws
                    // NoSuchElementException.
                    String pluginTypeName = metametadata.getProperties().get(metametadata.getPlugins().getTypePropertyId()).getLov().getValues().stream().filter(lov -> pluginType.equals(lov.getR())).findFirst().get().getName();
                    String pluginEventName = eventComponent.getParameters().get(metametadata.getPlugins().getEvents().getApexLangNamePropertyId()).getData().toString();
                    String pluginEventValue = eventComponent.getParameters().get(metametadata.getPlugins().getEvents().getValuePropertyId()).getData().toString();
                    // Only the PLUGIN_ prefix adds the plugin- marker to the display name; any
                    // other prefix leaves it out.
                    String lovName = pluginTypeName + "/" + ((pluginPrefix.equals("PLUGIN_")) ? "plugin-" : "") + pluginApexLangName + "/" + pluginEventName;
                    String lovValue = pluginPrefix + pluginStaticId + "|" + pluginType + "|" + pluginEventValue;
                    LOVValue lov = new LOVValue();
                    lov.setName(lovName);
                    lov.setR(lovValue);
                    pluginLovs.add(lov);
                }
            }
        }
        return pluginLovs;
    }

    /**
     * Resolve references between components.
     */
    private void resolveReferences(List<Component> componentsParameters, List<APEXLangSyntaxError> errors, APEXLangCompilerContext appCtx) {
        // Acts only on plugin action template and action position properties; properties without a
        // LOV, or with any other LOV type, are passed over. Each matching parameter must name a
        // template or position of the nearest plugin on the component or its ancestors. It then
        // receives that plugin's bind variables and central flag. Every failure is appended to
        // errors at the component's range, and processing continues with the next parameter.
        for (Component currentComponent : componentsParameters) {
            for (Map.Entry<String, ComponentParameter> componentParameterEntry : currentComponent.getParameters().entrySet()) {
                ComponentParameter componentParameter = componentParameterEntry.getValue();
                Property property = componentParameter.getProperty();
                if (property.getLov() == null) {
                    continue;
                }
                if (property.getLov().getType() == LOV.LOVType.PLUGIN_ACTION_TEMPLATES) {
                    // Walks up from the component itself through its parents until one carries a
                    // component plugin; reaching null means no ancestor has one.
                    Component pointerComponent = currentComponent;
                    while (pointerComponent != null && pointerComponent.getComponentPlugin() == null) {
                        pointerComponent = pointerComponent.getParent();
                    }
                    if (pointerComponent != null) {
                        List<APEXLangSuggestion> suggestions = APEXLangSuggestion
                                .fromStrings(pointerComponent.getComponentPlugin().getActionTemplates(),
                                        APEXLangSuggestion.SuggestionType.VALUE);
                        // Exact class match: only plain string data is accepted, while subclasses
                        // and other data types fall to the error branch.
                        if (componentParameter.getData().getClass() == APEXLangStringDataType.class) {
                            APEXLangStringDataType data = (APEXLangStringDataType) componentParameter.getData();
                            String ref = data.getData();
                            if (pointerComponent.getComponentPlugin().getActionTemplates().contains(ref)) {
                                Map<String, String> externalIdentifierBindVariables = pointerComponent.getComponentPlugin().getPlugin().readBindVariables();
                                // A null or empty bind variable map is reported as an invalid
                                // external identifier, and the data is left unchanged.
                                if (externalIdentifierBindVariables != null && !externalIdentifierBindVariables.isEmpty()) {
                                    data.setPluginExternalIdentifier(externalIdentifierBindVariables);
                                    data.setCentral(pointerComponent.getComponentPlugin().isCentral());
                                } else {
                                    errors.add(new APEXLangSyntaxError(
                                            currentComponent.getLine(),
                                            currentComponent.getColumn(),
                                            "Invalid externalIdentifier: " + componentParameter.getData().toString(),
                                            currentComponent.getRange().getStart(),
                                            "",
                                            currentComponent.getRange().getStart(),
                                            currentComponent.getRange().getEnd(),
                                            currentComponent.getFilename(),
                                            APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND,
                                            suggestions));
                                }
                            } else {
                                errors.add(
                                        new APEXLangSyntaxError(
                                                currentComponent.getLine(),
                                                currentComponent.getColumn(),
                                                "Component plugin doesnt contain actionTemplate: " + ref,
                                                currentComponent.getRange().getStart(),
                                                "",
                                                currentComponent.getRange().getStart(),
                                                currentComponent.getRange().getEnd(),
                                                currentComponent.getFilename(),
                                                APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
                            }
                        } else {
                            errors.add(
                                    new APEXLangSyntaxError(
                                            currentComponent.getLine(),
                                            currentComponent.getColumn(),
                                            "Component plugin doesnt contain actionTemplate: "
                                                    + componentParameter.getData().toString(),
                                            currentComponent.getRange().getStart(),
                                            "",
                                            currentComponent.getRange().getStart(),
                                            currentComponent.getRange().getEnd(),
                                            currentComponent.getFilename(),
                                            APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
                        }
                    } else {
                        // No plugin was found in the ancestry, so no suggestions can be offered
                        // and the list is empty.
                        errors.add(new APEXLangSyntaxError(
                                currentComponent.getLine(),
                                currentComponent.getColumn(),
                                "Component plugin not found",
                                currentComponent.getRange().getStart(),
                                "",
                                currentComponent.getRange().getStart(),
                                currentComponent.getRange().getEnd(),
                                currentComponent.getFilename(),
                                APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, List.of()));
                    }
                } else if (property.getLov().getType() == LOV.LOVType.PLUGIN_ACTION_POSITIONS) {
                    // Unlike the template branch, a missing plugin and empty bind variables are
                    // thrown here and turned into a single LovType error below, which carries no
                    // suggestions.
                    try {
                        Component pointerComponent = currentComponent;
                        while (pointerComponent != null && pointerComponent.getComponentPlugin() == null) {
                            pointerComponent = pointerComponent.getParent();
                        }
                        if (pointerComponent != null) {
                            List<APEXLangSuggestion> suggestions = APEXLangSuggestion.fromStrings(
                                    pointerComponent.getComponentPlugin().getActionTemplates(),
                                    APEXLangSuggestion.SuggestionType.VALUE);
                            if (componentParameter.getData().getClass() == APEXLangStringDataType.class) {
                                APEXLangStringDataType data = (APEXLangStringDataType) componentParameter.getData();
                                String ref = data.getData();
                                // Valid names are those the plugin returns from
                                // getActionPositions. On a match, the same bind variables and
                                // central flag are set as for templates.
                                if (pointerComponent.getComponentPlugin().getActionPositions().contains(ref)) {
                                    Map<String, String> externalIdentifierBindVariables = pointerComponent.getComponentPlugin().getPlugin()
                                            .readBindVariables();
                                    if (externalIdentifierBindVariables != null && !externalIdentifierBindVariables.isEmpty()) {
                                        data.setPluginExternalIdentifier(externalIdentifierBindVariables);
                                        data.setCentral(pointerComponent.getComponentPlugin().isCentral());
                                    } else {
                                        throw new APEXLangException("Invalid externalIdentifier");
                                    }
                                } else {
                                    errors.add(new APEXLangSyntaxError(
                                            currentComponent.getLine(),
                                            currentComponent.getColumn(),
                                            "Component plugin doesnt contain actionPosition: " + ref,
                                            currentComponent.getRange().getStart(),
                                            "",
                                            currentComponent.getRange().getStart(),
                                            currentComponent.getRange().getEnd(),
                                            currentComponent.getFilename(),
                                            APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
                                }
                            } else {
                                errors.add(
                                        new APEXLangSyntaxError(
                                                currentComponent.getLine(),
                                                currentComponent.getColumn(),
                                                "Component plugin doesnt contain actionPosition for: "
                                                        + componentParameter.getData().toString(),
                                                currentComponent.getRange().getStart(),
                                                "",
                                                currentComponent.getRange().getStart(),
                                                currentComponent.getRange().getEnd(),
                                                currentComponent.getFilename(),
                                                APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
                            }

                        } else {
                            throw new APEXLangException("Component plugin not found");
                        }
                    } catch (APEXLangException e) {
                        errors.add(new APEXLangSyntaxError(
                                currentComponent.getLine(),
                                currentComponent.getColumn(),
                                "LovType error: " + e.getMessage(),
                                currentComponent.getRange().getStart(),
                                "",
                                currentComponent.getRange().getStart(),
                                currentComponent.getRange().getEnd(),
                                currentComponent.getFilename(),
                                APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, List.of()));
                    }
                }
            }
        }
    }

    /**
     * Only COMPONENT-type LOVs have references. The target type comes from the property, while
     * scope, scope type, filter and parents come from the component type's own LOV setting. Those
     * default to null, or an empty array for parents, when that setting is absent.
     * getAvailableReference performs the lookup itself.
     */
    private ReferenceAvailability getReferenceAvailability(Property property, ComponentType.ComponentProperty componentProperty,
                                                           Component component, APEXLangCompilerContext appCtx) {
        if (property.getLov() != null && property.getLov().getType() == LOV.LOVType.COMPONENT) {
            String componentTypeId = property.getLov().getComponentTypeId();
            ComponentType.LOVScope lovScope = componentProperty.getLov() != null ? componentProperty.getLov().getScope()
                    : null;
            String lovScopeComponentTypeId = componentProperty.getLov() != null
                    ? componentProperty.getLov().getScopeComponentTypeId()
                    : null;
            ComponentType.DependingOn filter = componentProperty.getLov() != null ? componentProperty.getLov().getFilter() : null;
            ComponentType.Parents[] parents = componentProperty.getLov() != null ? componentProperty.getLov().getParents() : new ComponentType.Parents[] {};
            return getAvailableReference(component, appCtx, lovScope, lovScopeComponentTypeId, componentTypeId,
                    filter, parents);
        } else {
            return ReferenceAvailability.empty();
        }
    }

    /**
     * Keeps only the usable references and drops the filtered-out names.
     */
    private Map<String, Location> getReferenceAvailabilityLocations(Property property, ComponentType.ComponentProperty componentProperty,
                                                                    Component component, APEXLangCompilerContext appCtx) {
        return getReferenceAvailability(property, componentProperty, component, appCtx).references();
    }

    /**
     * Copies one scope's components into the caller's collections, changing references and
     * filteredOut in place. Each key gets the prefix prepended, and a key already in references is
     * overwritten by the later component.
     */
    private void addComponentToAvailableReference(Map<String, Component> referenceFromScope, String prefix,
            Component component, ComponentType.DependingOn filter, Map<String, Location> references, Set<String> filteredOut) {
        for (Map.Entry<String, Component> referenceEntry : referenceFromScope.entrySet()) {
            Component referencedComponent = referenceEntry.getValue();
            String referenceKey = referenceEntry.getKey();
            // With a filter, the depending-on rule is checked for the referencing component
            // against each candidate, and candidates that fail go to filteredOut instead of
            // references. Without a filter, every candidate is kept.
            if (filter != null && !APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component, filter,
                    metametadata, referencedComponent)) {
                filteredOut.add(prefix + referenceKey);
                continue;
            }
            // The location points at the referenced component's own file, line and column, and it
            // keeps the component itself.
            Position pos = new Position(referencedComponent.getLine(), referencedComponent.getColumn());
            references.put(prefix + referenceKey,
                    new Location(referencedComponent.getFilename(), pos, referencedComponent));
        }
    }

    /**
     * Passes no scope component type and no parents to getAvailableReference, and returns only the
     * usable references, discarding the filtered-out names.
     */
    @Deprecated
    Map<String, Location> getAvailableReferenceLocations(Component component,
                                                         APEXLangCompilerContext appCtx, ComponentType.LOVScope lovScope,
                                                         String componentTypeId, ComponentType.DependingOn filter) {
        return getAvailableReference(component, appCtx, lovScope, null, componentTypeId, filter, new ComponentType.Parents[]{}).references();
    }

}
