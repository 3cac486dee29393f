/*
 * Checks page files against the page components parsed from them, turns a raw string into a typed
 * parameter on a component, joins generated SQL files into one text, and answers editor queries
 * for references and completion suggestions. Every lookup goes through the metametadata held in a
 * field, so it must be set before any method runs. The reference methods resolve a property and
 * its per-type definition first, then hand both to getReferenceAvailabilityLocations. Each result
 * is either a sorted list of reference names or one declaration location. Static helpers turn each
 * type's single parent link into child-by-parent and ancestor-chain maps.
 */
package oracle.apexlang;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangDataTypeFactory;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSuggestionProvider;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.Location;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;

public class APEXLangCompiler {
    /**
     * Source of component types, properties and the page mapping; every method reads it, directly
     * or through getMetametadata().
     */
    private Metametadata metametadata;
    /**
     * Maps a Property object back to its string id, which the deprecated Property-based overloads
     * need to index the component type's property map.
     */
    private Map<Property, String> inversePropertyIdMap;

    /**
     * Matches a bare file name: p or P, digits, an optional single hyphen or underscore, then an
     * alias with no dot, ending in lowercase .apx. For "p10-home.apx", group 1 is "10" and group 2
     * is "home"; for "P0042.apx", group 2 is the empty string.
     */
    public static Pattern PAGE_FILENAME_PATTERN = Pattern.compile("^[pP]([0-9]+)[-_]?([^.]*)\\.apx$");
    public static String PAGE_NUMBER_DOES_NOT_MATCH = "Page number in the file does not match that in the filename";
    public static String PAGE_ALIAS_DOES_NOT_MATCH = "Page alias in the file does not match that in the filename";

    /**
     * Only adds FILENAME_MISMATCH warnings; a file whose name does not match the pattern, or which
     * has no parsed page component, is passed over without any message.
     */
    private void validateFiles(Map<String, APEXAppFile> fileMap, List<Component> parsedComponents, List<APEXLangSyntaxError> errors, List<APEXLangWarning> warnings) {
        // Type id of page components, used to pick the one page component belonging to each file.
        String pageCompTypeId = metametadata.getMapping().getPage().getPageId().getComponentTypeId();
        for (Map.Entry<String, APEXAppFile> entry : fileMap.entrySet()) {
            String filepath = entry.getKey();
            // Splits only on forward slashes; a file is treated as a page when its immediate
            // parent directory is exactly "pages", e.g. "app/pages/p10-home.apx".
            String[] chunks = filepath.split("[\\/]");
            // file is a page file
            if (chunks.length > 1 && "pages".equals(chunks[chunks.length - 2])) {
                String filename = chunks[chunks.length - 1];
                Matcher matcher = PAGE_FILENAME_PATTERN.matcher(filename);
                if (matcher.matches()) {
                    // Compares the component's filename with the full map key, not the bare name,
                    // so components must carry the same path form as fileMap; the first matching
                    // page component wins.
                    Component pageComp = parsedComponents.stream().filter(c -> c.getFilename() != null && c.getFilename().equals(filepath) && pageCompTypeId.equals(c.getTypeId())).findFirst().orElse(null);
                    if (pageComp != null) {
                        String pageId = pageComp.getExternalIdentifier();
                        if (pageId != null) {
                            try {
                                // Parsing both sides as integers ignores leading zeros, so
                                // "p0010.apx" agrees with page id "10". A non-numeric id throws
                                // here; the catch skips only the number check, and the alias check
                                // below still runs.
                                Integer pageInSource = Integer.parseInt(pageId),
                                        pageNumberInFileName =  Integer.parseInt(matcher.group(1));
                                if (!pageInSource.equals(pageNumberInFileName)) {
                                    // The warning is placed at the identifier parameter's position
                                    // and range, which is where the page number is written in the
                                    // source.
                                    ComponentParameter cp = pageComp.getParameters().get(pageComp.getIdentifierPropertyId());
                                    warnings.add(
                                            new APEXLangWarning(
                                                    cp.getLine(),
                                                    cp.getColumn(),
                                                    PAGE_NUMBER_DOES_NOT_MATCH,
                                                    cp.getColumn(),
                                                    cp.getProperty().getName(),
                                                    cp.getRange().getStart(),
                                                    cp.getRange().getEnd(),
                                                    filepath,
                                                    APEXLangWarning.WarningType.FILENAME_MISMATCH,
                                                    null)
                                    );
                                }
                            } catch (NumberFormatException e) {
                                // non-numeric page id: no page number check
                            }
                            // Empty for names with no alias part, such as "p10.apx", in which case
                            // no alias check is made.
                            String pageAliasInFileName = matcher.group(2);
                            if (pageAliasInFileName != null && !pageAliasInFileName.isEmpty()) {
                                // Scans every property whose name is "alias". The comparison
                                // ignores case, so "p10-Home.apx" agrees with the alias "home". A
                                // page with no alias parameter gets no warning.
                                for (Map.Entry<String, ComponentType.ComponentProperty> e : pageComp.getComponentType().getProperties().entrySet()) {
                                    if ("alias".equals(e.getValue().getPropertyName())) {
                                        ComponentParameter cp = pageComp.getParameters().get(e.getKey());
                                        if (cp != null && !pageAliasInFileName.equalsIgnoreCase(cp.getValue())) {
                                            warnings.add(
                                                    new APEXLangWarning(
                                                            cp.getLine(),
                                                            cp.getColumn(),
                                                            PAGE_ALIAS_DOES_NOT_MATCH,
                                                            cp.getColumn(),
                                                            cp.getProperty().getName(),
                                                            cp.getRange().getStart(),
                                                            cp.getRange().getEnd(),
                                                            filepath,
                                                            APEXLangWarning.WarningType.FILENAME_MISMATCH,
                                                            null)
                                            );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts a parameter under propertyId, replacing any existing entry. The value is converted from
     * "string" to the API parameter's data type. All position fields are zero because the value
     * has no place in the source text. If conversion fails, an error is recorded and the map is
     * left unchanged.
     */
    private void addParameterIntoComponent(Component component, String propertyId, String value, List<APEXLangSyntaxError> errors) {
        Map<String, ComponentParameter> componentParameters = component.getParameters();
        // propertyId must be a property of the component's own type, since its API parameter is
        // read on the next line.
        ComponentType.ComponentProperty fileContentComponentProperty = component.getComponentType().getProperties().get(propertyId);

        ComponentType.ApiParameter apiParameter = fileContentComponentProperty.getApiParameter();
        // With no API parameter, null is passed as the output data type.
        String outputDataType = apiParameter == null ? null : apiParameter.getDataType();

        // A fresh property descriptor that carries only the API parameter; it is stored on the new
        // ComponentParameter in place of the type's own descriptor.
        ComponentType.ComponentProperty componentProperty = new ComponentType.ComponentProperty();
        componentProperty.setApiParameter(apiParameter);

        try {
            componentParameters.put(propertyId, new ComponentParameter(component,
                    APEXLangDataTypeFactory.createDataType(
                            value,
                            "string",
                            outputDataType,
                            componentProperty.getApiExpression()
                    ),
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    false,
                    false,
                    metametadata.getProperties().get(propertyId),
                    false,
                    false,
                    componentProperty,
                    null
            ));
        } catch (APEXLangException e) {
            // The error is anchored at the component itself, and its text pairs the property name
            // with the raw value, e.g. "alias:home".
            errors.add(new APEXLangSyntaxError(
                    component.getLine(),
                    component.getColumn(),
                    e.getMessage(),
                    component.getRange().getStart(),
                    fileContentComponentProperty.getPropertyName() + ":" + value,
                    component.getRange().getStart(),
                    component.getRange().getEnd(),
                    component.getFilename(),
                    APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null)
            );
        }
    }

    /**
     * Returns "" when no generated-artifacts path is configured. Otherwise it joins every .sql
     * file under that path prefix, each preceded by a newline, so two files give "\nA\nB". The
     * text of each file comes from its toString().
     */
    private String getGeneratedSQLArtifacts(Map<String, APEXAppFile> fileMap) {
        String generatedSQLArtifiacts = "";
        if (getMetametadata().getGeneratedArtifactsPath() != null) {
            Map<String, String> sqlReportsMap = fileMap.entrySet().stream()
                    .filter(entry -> entry.getKey().startsWith(getMetametadata().getGeneratedArtifactsPath()) && entry.getKey().endsWith(".sql"))
                    .collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue().toString()));

            // Collectors.toMap builds a map with no fixed iteration order, so the order of files
            // in the result is not stable from run to run.
            for (String file : sqlReportsMap.keySet()) {
                generatedSQLArtifiacts += "\n" + sqlReportsMap.get(file);
            }
        }
        return generatedSQLArtifiacts;
    }

    /**
     * Gets a List of Strings representing each possible references
     * selectable for a property in the passed component
     *
     * @param property The property
     * @param component Component from where References are available
     * @param appCtx Compiler context
     * @return List containing available references
     */
    @Deprecated
    public List<String> getAvailableReferences(Property property, Component component, APEXLangCompilerContext appCtx) {
        // Resolves the id through inversePropertyIdMap and reads the property from the component's
        // own type; when either lookup fails, an empty list is returned.
        String propertyId = inversePropertyIdMap.get(property);
        ComponentType.ComponentProperty componentProperty = component.getComponentType().getProperties().get(propertyId);
        if (componentProperty == null)
            return List.of();
        Map<String, Location> refLocations = this.getReferenceAvailabilityLocations(property, componentProperty, component, appCtx);
        // The names are the keys of the availability map, sorted in natural string order.
        List<String> ret = new ArrayList<>(refLocations.keySet());
        ret.sort(Comparator.naturalOrder());
        return ret;
    }

    /**
     * Searches for the location where a reference was declared
     *
     * @param propertyId The property key
     * @param component Component from where References are available
     * @param appCtx Compiler context
     * @param reference The reference to look up
     * @return Location of the reference, or null if it is not available
     */
    public Location getReferenceLocation(String propertyId, Component component, APEXLangCompilerContext appCtx, String reference) {
        // Both lookups must succeed: the property must be known globally and also defined on the
        // component's type, found by its type id.
        Property property = getMetametadata().getProperties().get(propertyId);
        ComponentType.ComponentProperty componentProperty = getMetametadata().getComponentTypes().get(component.getTypeId()).getProperties().get(propertyId);
        if (property != null && componentProperty != null) {
            Map<String, Location> refLocations = this.getReferenceAvailabilityLocations(property, componentProperty, component, appCtx);
            // Null when the reference is not one of the names available to this component.
            return refLocations.get(reference);
        } else {
            return null;
        }
    }

    /**
     * Gets a List of Strings representing each possible references
     * selectable for a property in the passed component
     *
     * @param propertyId The property id
     * @param component Component from where References are available
     * @param appCtx Compiler context
     * @return List containing available references
     */
    public List<String> getAvailableReferences(String propertyId, Component component, APEXLangCompilerContext appCtx) {
        // Same resolution as getReferenceLocation(String, ...), but returns all available names
        // sorted instead of a single location.
        Property property = getMetametadata().getProperties().get(propertyId);
        ComponentType.ComponentProperty componentProperty = getMetametadata().getComponentTypes().get(component.getTypeId()).getProperties().get(propertyId);
        if (property != null && componentProperty != null) {
            Map<String, Location> refLocations = this.getReferenceAvailabilityLocations(property, componentProperty, component, appCtx);
            List<String> ret = new ArrayList<>(refLocations.keySet());
            ret.sort(Comparator.naturalOrder());
            return ret;
        } else {
            // An unknown property, or one not defined on this type, gives an empty list rather
            // than null.
            return List.of();
        }
    }

    /**
     * Searches for the location where a reference was declared
     *
     * @param property The property
     * @param component Component from where References are available
     * @param appCtx Compiler context
     * @param reference The reference to look up
     * @return Location of the reference, or null if it is not available
     */
    @Deprecated
    public Location getReferenceLocation(Property property, Component component, APEXLangCompilerContext appCtx, String reference) {
        // Resolves the id through inversePropertyIdMap and reads the property from the component's
        // own type, then looks the reference up in the availability map.
        String propertyId = inversePropertyIdMap.get(property);
        ComponentType.ComponentProperty componentProperty = component.getComponentType().getProperties().get(propertyId);
        if (componentProperty == null)
            return null;
        Map<String, Location> refLocations = this.getReferenceAvailabilityLocations(property, componentProperty, component, appCtx);
        return refLocations.get(reference);
    }

    /**
     * Gets the suggestions at an offset in a file of the compiler context.
     *
     * @param compilerContext Compiler context
     * @param fileName Name of the file
     * @param offset Offset in the file
     * @return a list of suggestions, or null if the file is not in the context
     */
    public List<APEXLangSuggestion> getSuggestions(APEXLangCompilerContext compilerContext, String fileName, int offset) {
        // Null only when the file is absent from the context's own file map; a known file may
        // still give an empty list.
        if (compilerContext.getFileMap().containsKey(fileName)) {
            // A component type is offered only if it has a parent type and isValidParent accepts
            // the given component as that parent.
            APEXLangSuggestionProvider suggestionProvider = new APEXLangSuggestionProvider(this, compilerContext, fileName, offset, (component, componentType) -> {
                      return componentType.getParent() != null && (this).isValidParent(component, componentType);
                    }
            );
            return suggestionProvider.getSuggestions();
        }
        return null;
    }

    @Deprecated
    public List<APEXLangSuggestion> getSuggestions(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext compilerContext, String fileName, int offset) {
        // The fileMap argument is ignored; the context's own file map is used instead.
        return getSuggestions(compilerContext, fileName, offset);
    }

    /**
     * Inverts each type's parent link into parent type id → (child type id → Parent descriptor).
     * If a region's parent is the page, the region's Parent is found under the page id, then the
     * region id. Types with no children get no entry.
     */
    private static Map<String, Map<String, ComponentType.Parent>> buildChildComponentParents(Metametadata metametadata) {
        Map<String, Map<String, ComponentType.Parent> > parents = new HashMap<>();
        for (Map.Entry<String, ComponentType> entry : metametadata.getComponentTypes().entrySet()) {
            String childComponentTypeId = entry.getKey();
            ComponentType.Parent parent = entry.getValue().getParent();
            if (parent != null) {
                String parentComponentTypeId = parent.getComponentTypeId();
                if (!parents.containsKey(parentComponentTypeId)) {
                    parents.put(parentComponentTypeId, new HashMap<>());
                }
                Map<String, ComponentType.Parent> c = parents.get(parentComponentTypeId);
                c.put(childComponentTypeId, parent);
            }
        }
        return parents;
    }

    /**
     * For each type, lists its ancestors nearest first by following parent links until a type has
     * no parent. An item under a region under a page gives [region, page]; a root type gets an
     * empty list.
     */
    private static Map<String, List<ComponentType> > buildComponentTypeGenealogyMap(Metametadata metametadata) {
        Map<String, List<ComponentType>> genealogyMap = new HashMap<>();
        for (Map.Entry<String, ComponentType> entryComponentType : metametadata.getComponentTypes().entrySet()) {
            List<ComponentType> genealogyList = new ArrayList<>();
            genealogyMap.put(entryComponentType.getKey(), genealogyList);
            // This is the same object as entryComponentType.getValue(); the walk starts here and
            // adds only ancestors, never the type itself.
            ComponentType currCompType = metametadata.getComponentTypes().get(entryComponentType.getKey());
            do {
                if (currCompType.getParent() != null) {
                    currCompType = metametadata.getComponentTypes().get(currCompType.getParent().getComponentTypeId());
                    genealogyList.add(currCompType);
                } else {
                    currCompType = null;
                }
            } while (currCompType != null);
        }
        return genealogyMap;
    }

    /**
     * Bundles a resolved property with the component that should receive it. It is an inner class,
     * so each instance is tied to a compiler instance.
     */
    private class PropertyCandidate {
        private Property property;
        private String propertyKey;
        private ComponentType.ComponentProperty componentProperty;
        /**
         * Boxed, so it may be null; calling code that unboxes it would then throw a
         * NullPointerException.
         */
        private Boolean pluginProperty;
        private Component componentToAssignProperty;
        private boolean isMultilineFile;

        public PropertyCandidate(Property property, String propertyKey, ComponentType.ComponentProperty componentProperty, Boolean pluginProperty, Component componentToAssignProperty) {
            this.property = property;
            this.propertyKey = propertyKey;
            this.componentProperty = componentProperty;
            this.pluginProperty = pluginProperty;
            this.componentToAssignProperty = componentToAssignProperty;
        }

        /**
         * Delegates to the five-argument constructor and then sets the flag; with that constructor
         * the flag stays false.
         */
        public PropertyCandidate(Property property, String propertyKey, ComponentType.ComponentProperty componentProperty, Boolean pluginProperty, Component componentToAssignProperty, boolean isMultilineFile) {
            this(property, propertyKey, componentProperty, pluginProperty, componentToAssignProperty);
            this.isMultilineFile = isMultilineFile;
        }

        public String getPropertyKey() {
            return propertyKey;
        }

        public Component getComponentToAssignProperty() {
            return componentToAssignProperty;
        }

        /**
         * Returns the boxed value as stored, so null is passed through unchanged.
         */
        public Boolean isPluginProperty() {
            return pluginProperty;
        }

        public Property getProperty() {
            return property;
        }

        public ComponentType.ComponentProperty getComponentProperty() {
            return componentProperty;
        }

        public boolean isMultilineFile() {
            return isMultilineFile;
        }

    }
}
