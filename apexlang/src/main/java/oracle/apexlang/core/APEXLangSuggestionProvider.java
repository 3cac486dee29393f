/*
 * Computes code-completion suggestions for one cursor offset in one file, using the compilation
 * result held in the compiler context. getSuggestions first returns the prepared suggestions of a
 * parameter value or syntax error at the offset. Otherwise it lists the unset properties of the
 * enclosing component and each of its related components, along with unused group names and
 * allowed child component types. addProperty builds each property suggestion, with value children
 * taken from static lists, loaded plugins, available references or booleans. Child component
 * suggestions come from recompiling the file with a stub inserted at the offset and reading which
 * required properties the compiler reports missing.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.core.APEXLangSuggestion.SuggestionType;
import oracle.apexlang.core.APEXLangSyntaxError.ErrorType;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.ComponentType.ComponentProperty;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangSuggestionProvider {

  private APEXLangCompiler compiler;
  private final APEXLangCompilerContext compilerContext;
  private final String filePath;
  private final int offset;
  private final Metametadata metametadata;
  /**
   * Decides whether a component type may appear as a child of the given component; only accepted
   * types are offered as child components.
   */
  private final BiFunction<Component, ComponentType, Boolean> isValidCheck;

  public APEXLangSuggestionProvider(APEXLangCompiler compiler, APEXLangCompilerContext compilerContext, String fileName, int offset, 
      BiFunction<Component, ComponentType, Boolean> isValidCheck) {
    this.compiler = compiler;
    this.compilerContext = compilerContext;
    this.filePath = fileName;
    this.offset = offset;
    this.isValidCheck = isValidCheck;
    this.metametadata = compiler.getMetametadata();
  }

  /**
   * Returns null when there is no compilation result or no component encloses the offset. A
   * component's own suggestion list is assembled only when no parameter or error suggestions
   * apply.
   */
  public List<APEXLangSuggestion> getSuggestions() {
    if (compilerContext.getCompilationResult() != null) {
      Component component = null;
      ComponentGroup group = null;
      for (Component comp : compilerContext.getCompilationResult().getComponentsParameters()) {
        // Ranges are inclusive at both ends. When several components enclose the offset, the last
        // one in iteration order is kept.
        if (comp.getFilename() != null && comp.getFilename().equals(filePath)
          && comp.getRange().getStart() <= offset
          && comp.getRange().getEnd() >= offset) {
          component = comp;
          for (Entry<String, ComponentParameter> entry : comp.getParameters().entrySet()) {
            ComponentParameter componentParameter = entry.getValue();
            // The cursor is in value position when it sits at or after the end of the key and no
            // later than the end of the value; that parameter's own suggestions are returned
            // as-is.
            if (componentParameter.isInSource() && componentParameter.getKeyRange().getEnd() <= offset && componentParameter.getRange().getEnd() >= offset) {
              return componentParameter.getSuggestions();
            }
          }
          for (ComponentGroup grp : comp.getComponentGroups()) {
            if (grp.getRange().getStart() <= offset && grp.getRange().getEnd() >= offset) {
              group = grp;
              break;
            }
          }
        }
      }
      for (APEXLangSyntaxError syntaxError : compilerContext.getCompilationResult().getErrors()) {
        if (syntaxError.getFilename() != null && syntaxError.getFilename().equals(filePath)) {
          List<APEXLangSuggestion> suggestions = null;
          // Error suggestions apply when the offset falls within the error range. An
          // INVALID_PROPERTY error also covers up to two characters past its end, so one ending at
          // 40 matches offsets 40 to 42.
          if (syntaxError.getRange().getStart() <= offset
              && syntaxError.getRange().getEnd() >= offset) {
            suggestions = syntaxError.getSuggestions();
          } else if (syntaxError.getErrorType().equals(ErrorType.INVALID_PROPERTY) &&
                     syntaxError.getRange().getEnd() <= offset &&
                     syntaxError.getRange().getEnd() + 2 >= offset){
            suggestions = syntaxError.getSuggestions();
          }
          if (suggestions != null) {
            return suggestions;
          }
          // A missing-value error anywhere in this file, reached before any matching error, ends
          // the search with an empty list and skips the component listing.
          if (syntaxError.getErrorType() == ErrorType.MISSING_PROPERTY_VALUE) {
            return List.of();
          }
        }
      }
      if (component != null) {
        List<APEXLangSuggestion> suggestions = new ArrayList<>();
        // Every related component adds its own entries to the same list, so the same property name
        // can appear more than once.
        for (Component relatedComponent : component.getAllRelatedComponents()) {
          Map<String, ComponentProperty> unsetProperties = new HashMap<>();
          // first we create a set of all groups already included in this component
          Set<String> existingGroups = new HashSet<>();
          if (relatedComponent.getComponentGroups() != null)
            existingGroups.addAll(relatedComponent.getComponentGroups().stream().map(g -> g.getName()).collect(Collectors.toUnmodifiableList()));

          boolean defaultGroupIncluded = false;
          // we copy all properties of this components to the set of unset properties
          // later we remove from this set the properties that exist in this component
          unsetProperties.putAll(relatedComponent.getComponentType().getProperties());
          String defaultGroupId = relatedComponent.getComponentType().getDefaultGroupId();
          String defaultGroupName = defaultGroupId == null ? null : metametadata.getGroups().get(defaultGroupId).getName();
          // loop through all component parameters
          for (Entry<String, ComponentParameter> entry : relatedComponent.getParameters().entrySet()) {
            ComponentParameter componentParameter = entry.getValue();
            String groupName = componentParameter.getProperty().getGroupName();
            if (componentParameter.isInSource()) { // if this property is defined in source
              unsetProperties.remove(entry.getKey()); // remove from the map of unset properties
              // check if it's from the default group
              if (groupName != null && !componentParameter.isImplicitGroup() && !componentParameter.isExternalIdentifier() && groupName.equals(defaultGroupName)) {
                defaultGroupIncluded = true;
              }
            }
          }
          if (group == null) {
            // With the cursor outside any group, bare unqualified names are offered only while no
            // default-group property has been written.
            if (!defaultGroupIncluded) {
              // first we add the properties from the default group (or from no group) that are not already included
              addProperties(suggestions, unsetProperties, cp -> cp.getGroupName() == null || cp.getGroupName().equals(defaultGroupName), false, SuggestionType.PROPERTY_IN_CURRENT_GROUP, relatedComponent);
            }
            // then we add the properties with group names
            // that are not used in this component
            addProperties(suggestions, unsetProperties, cp -> !existingGroups.contains(cp.getGroupName()), true, SuggestionType.PROPERTY_IN_NEW_GROUP, relatedComponent);
            // then we add the properties with group names
            // that have been already used in this component
            addProperties(suggestions, unsetProperties, cp -> existingGroups.contains(cp.getGroupName()), true, SuggestionType.PROPERTY_IN_EXISTING_GROUP, relatedComponent);
            // then we add the names of all non-default groups that aren't used in this component
            List<String> unusedGroupName = unsetProperties.values().stream()
                .map(p -> p.getGroupName())
                .filter(name -> name != null && !name.equals(defaultGroupName) && !existingGroups.contains(name))
                .distinct().toList();
            // Group names are deduplicated and exclude the default group and groups already
            // present.
            suggestions.addAll(APEXLangSuggestion.fromStrings(unusedGroupName, SuggestionType.GROUP));
            // Child component suggestions are made only when the cursor is outside any group.
            addChildComponentSuggestions(suggestions, relatedComponent);
          } else {
            // Inside a group, only that group's unset properties are offered, by bare name, with
            // no group names or child components.
            String groupName = group.getName();
            addProperties(suggestions, unsetProperties, cp -> groupName.equals(cp.getGroupName()), false, SuggestionType.PROPERTY_IN_CURRENT_GROUP, relatedComponent);
          }
        }
        return suggestions;
      }
    }
    return null;
  }

  /**
   * A filter result of null or false skips the property. Suggestions follow the map's iteration
   * order.
   */
  private void addProperties (List<APEXLangSuggestion> suggestions, Map<String, ComponentProperty> unsetProperties, Function<ComponentProperty, Boolean> filter, boolean addGroupName, SuggestionType type, Component component) {
    for (Entry<String, ComponentProperty> entry : unsetProperties.entrySet()) {
      String key = entry.getKey();
      ComponentProperty componentProperty = entry.getValue();
      if (Boolean.TRUE.equals(filter.apply(componentProperty))) {
        addProperty(suggestions, key, addGroupName, type, component);
      }
    }
  }

  /**
   * Builds a single suggestion whose value is the property name, or "group.name" when addGroupName
   * is set; for example, group Source and name Type give "Source.Type".
   */
  private void addProperty(List<APEXLangSuggestion> suggestions, String propertyId, boolean addGroupName, SuggestionType type, Component component){
    Property property = metametadata.getProperties().get(propertyId);
    String value = addGroupName ? property.getGroupName() + "." + property.getName() : property.getName();
    LOV lov = property.getLov();
    PropertyType propertyType = metametadata.getPropertyTypes().get(property.getType());
    Map<String, String> helpTextMap = null;
    // Finds the property id by object identity within the metametadata map. Help text comes from
    // the component type's own entry for that id, and stays null if there is none.
    String propId = metametadata.getProperties().entrySet().stream().filter(e -> e.getValue() == property).map(e -> e.getKey()).findFirst().orElse(null);
    if (propId != null) {
      ComponentProperty componentProp = component.getComponentType().getProperties().get(propId);
      if (componentProp != null) {
        helpTextMap = componentProp.getHelpText();
      }
    }
    APEXLangSuggestion suggestion = new APEXLangSuggestion(type, value, property.getLabel(), helpTextMap, property);
    // Value children depend on the list type. Static lists give non-deprecated, non-internal
    // values sorted by value. Plugin lists give names of loaded plugins of the component type's
    // plugin types. Component lists give references from the compiler. A boolean property with no
    // list gets false and true.
    if (lov != null) {
      if (lov.getType() == LOV.LOVType.STATIC) {
        List<APEXLangSuggestion> lovSuggestions = new ArrayList<>();
        lov.getValues()
        .stream()
        .filter(lovv -> !lovv.isDeprecated() && !lovv.isInternal())
        .forEach(l -> lovSuggestions.add(new APEXLangSuggestion(SuggestionType.VALUE, l.getName(), l.getD(), l.getHelpText(), property)));
        lovSuggestions.sort(Comparator.comparing(APEXLangSuggestion::getValue));
        suggestion.getChildren().addAll(lovSuggestions);
      } else if (lov.getType() == LOV.LOVType.PLUGINS) {
        Set<String> pluginNames = new HashSet<>();
        String[] pluginTypes = component.getComponentType().getPlugin().getTypes();
        if (pluginTypes != null) {
          for (String pt : pluginTypes) {
            Map<String, Component> pluginsFound = compiler.getPluginsLoader().getPluginTypesMap().get(pt);
            if (pluginsFound != null) {
              pluginNames.addAll(pluginsFound.keySet());
            }
          }
        }
        if (!pluginNames.isEmpty()) {
          suggestion.getChildren().addAll(APEXLangSuggestion.fromStrings(pluginNames, SuggestionType.VALUE));
        }
      } else if (lov.getType() == LOV.LOVType.COMPONENT) {
        List<String> refs = compiler.getAvailableReferences(propertyId, component, compilerContext);
        suggestion.getChildren().addAll(APEXLangSuggestion.fromStrings(refs, SuggestionType.VALUE));
      }
    } else if ("boolean".equals(propertyType.getDataType())) {
      suggestion.getChildren().addAll(APEXLangSuggestion.fromStrings(List.of("false", "true"), SuggestionType.VALUE));
    }
    suggestions.add(suggestion);
  }

  private void addChildComponentSuggestions(List<APEXLangSuggestion> suggestions, Component parentComponent) {
    // The random, quoted name makes it unlikely that the stub collides with an existing component.
    String uniqueId = "\"CHILD$"+Math.random()+"\"";
    Map<String, APEXAppFile> fileMap = new HashMap<>();
    // A copy of the map; each stub goes into it as a new file, so the caller's files stay unchanged.
    fileMap.putAll(compilerContext.getFileMap());
    APEXAppFile originalSource = fileMap.get(filePath);
    try {
      for (Entry<String, ComponentType> entry : metametadata.getComponentTypes().entrySet()) {
        ComponentType testComponentType = entry.getValue();
        String componentTypeId = entry.getKey();
        // Each accepted child type gets its own trial compile with an empty stub of that type
        // inserted at the cursor.
        if (isValidCheck.apply(parentComponent, testComponentType)) {
          String componentName = testComponentType.getName().getSingular();
          APEXLangSuggestion compSuggestion = new APEXLangSuggestion(SuggestionType.COMPONENT, componentName);
          StringBuilder stub = new StringBuilder();
          stub.append("\n    ").append(componentName).append(" ").append(uniqueId).append(" (\n    )\n");
          StringBuilder sourceWithStub = new StringBuilder();
          sourceWithStub.append(originalSource);
          // StringBuilder.insert throws if offset lies beyond the end of the source text.
          sourceWithStub.insert(offset, stub.toString());
          // Each pass replaces the file entry, so every compile sees only one stub.
          fileMap.put(filePath, new APEXAppFile(sourceWithStub.toString()));
          // Recompiles the whole file map, so the cost grows with the number of accepted component
          // types.
          APEXLangCompilationResult compilationResult = compiler.compile(fileMap);
          APEXLangSyntaxError[] errors = compilationResult.getErrors();
          if (errors != null && errors.length > 0) {
            // A transient component of the candidate type, parented to the current one, used only
            // for help text and reference lookup in addProperty.
            Component component = new Component(componentTypeId, testComponentType, parentComponent.getExternalIdentifier(), parentComponent, null, null , List.of());
            // Counts only missing-required-property errors lying wholly within the stub's span; a
            // 30-character stub at offset 100 covers 100 to 130.
            List<PropertyPropertyId> missing = Arrays.stream(errors).filter(e -> e.getRange().getStart() >= offset && e.getRange().getEnd() <= offset + stub.length() && e instanceof APEXLangMissingRequiredPropertyError).map(e -> new PropertyPropertyId(((APEXLangMissingRequiredPropertyError)e).getMissingProperty(), ((APEXLangMissingRequiredPropertyError)e).getMissingPropertyId())).toList();
            if (missing.size() > 0) {
              // The set can contain null for properties with no group, which is handled by the
              // default-group branch below.
              Set<String> groupNames = missing.stream().map(p -> p.getProperty().getGroupName()).collect(Collectors.toSet());
              String defaultGroupId = testComponentType.getDefaultGroupId();
              String defaultGroupName = defaultGroupId == null ? null : metametadata.getGroups().get(defaultGroupId).getName();
              for (String groupName : groupNames) {
                APEXLangSuggestion parent;
                // Properties in the default group, or in no group, attach directly to the component
                // suggestion. Those in any other group are nested under a GROUP entry.
                if (groupName == null || groupName.equals(defaultGroupName)) {
                  parent = compSuggestion;
                } else {
                  parent = new APEXLangSuggestion(SuggestionType.GROUP, groupName);
                  compSuggestion.getChildren().add(parent);
                }
                List<APEXLangSuggestion> childSuggestions = parent.getChildren();
                missing.stream().filter(p -> Objects.equals(groupName, p.getProperty().getGroupName())).forEach(p -> addProperty(childSuggestions, p.getPropertyId(), false, SuggestionType.PROPERTY_IN_CURRENT_GROUP, component));
              }
            }
          }
          // The component suggestion is added even when the compile reports nothing missing; it
          // then simply has no children.
          suggestions.add(compSuggestion);
        }
      }
    } finally {
      // Restores the original entry in the local copy, even if a compile throws.
      fileMap.put(filePath, originalSource);
    }
  }

  @Getter
  public static class PropertyPropertyId {
    private Property property;
    private String propertyId;
    public PropertyPropertyId(Property property, String propertyId) {
      this.property = property;
      this.propertyId = propertyId;
    }
  }
}
