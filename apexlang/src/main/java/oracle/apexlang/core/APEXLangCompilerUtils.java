/*
 * Helper routines for an APEX language compiler. They decide whether a component property is
 * visible under its DependingOn rules, find ancestor and page components in a tree of Component
 * objects, derive file extensions, project roots and file paths from the metametadata, and strip
 * the indentation from triple-backtick multi-line text. The visibility evaluator first asks
 * hasPendingRawParameters whether any parameter a condition reads is still pending on a raw
 * component, and answers false if so. Otherwise it resolves each condition's target component
 * through findAncestorComponent, reads the parameter there and compares it with the condition
 * values. It recurses for nested groups and for the DependingOn rules of the properties it reads.
 */
package oracle.apexlang.core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.Mapping;
import oracle.apexlang.metametadata.Metametadata;

public class APEXLangCompilerUtils {

  /**
   * Sentinel placed among a condition's values: in IN_LIST and NOT_IN_LIST it matches a parameter
   * that is absent from the component, so a list can accept or reject "not set" next to real
   * values.
   */
  public final static String NULL_VALUE = "$NULL$";
  /**
   * When this marker is in the set given to shouldShowValue, every source value is accepted
   * without looking at the rest of the set.
   */
  public final static String NON_NULL_VALUE = "$NOT_NULL$";

  /**
   * Returned by getFileNameExtension only when the metametadata carries a build ID; without one
   * the extension is ".apex".
   */
  public static final String APEX_EXTENSION = ".apx";

  /**
   * Used with matches(), so it must cover the whole text: it starts and ends with triple
   * backticks, group 1 is an optional tag of letters and hyphens that begins with a letter and
   * follows the opening backticks directly, and group 2 is the body. DOTALL lets the body span
   * lines.
   */
  public static Pattern MLT_REGEX = Pattern.compile("^```([a-zA-Z][a-zA-Z\\-]*)?(.*)```$", Pattern.MULTILINE | Pattern.DOTALL);
  /**
   * Group 1 is a key with no whitespace or colon, group 2 everything after the colon and any
   * spaces. With DOTALL that includes later lines.
   */
  public static final Pattern KEY_VALUE_REGEX = Pattern.compile("^([^\\s:]+)\\s*:\\s*(.*)$", Pattern.MULTILINE | Pattern.DOTALL);

  /**
   * Replaces each UTF-16 char outside printable ASCII (32 to 126) with a backslash and four
   * uppercase hex digits. The whole result is wrapped in unistr(...) only if at least one char was
   * replaced, so plain ASCII comes back unchanged. Example: "café" becomes unistr(caf\00E9), and a
   * tab becomes \0009. A character outside the BMP gives two escapes, one for each surrogate.
   */
  public static String escapeUnicode(String text) {

    boolean needsUnistr = false;
    StringBuilder sb = new StringBuilder();
    for(char c : text.toCharArray()) {
      if ( c < 32 || c > 126 ) {
        sb.append(String.format("\\%04X", (int) c));
        needsUnistr = true;
      } else {
        sb.append(c);
      }
    }

    // The wrapper is added after the loop because only then is it known whether any char needed
    // escaping.
    if (needsUnistr) {
      sb.insert(0, "unistr(");
      sb.append(")");
    }

    return sb.toString();

  }

  /* Go up one component level at a time.
     First, find componentTypeId as a parent or parent of the parents until one found.
     If nothing found, return the component itself.
  */
  public static Component findAncestorComponent(Component component, String componentTypeId) {

    //If componentTypeId is null, the component itself is the result
    if (componentTypeId == null) {
      return component;
    }

    // The component counts as its own ancestor when its type id already matches.
    if (component.getTypeId().equals(componentTypeId)) {
      return component;
    }

    Component componentCursor = component;
    Component matchingComponent = null;

    // From here on, each level looks for the type only among the cursor's related components and
    // then moves to the parent. After the first check a cursor's own type id is never compared
    // directly, so an ancestor of the wanted type is found only through some level's
    // related-component list.
    while (componentCursor != null) {

      //If no match found, check for componentCursor in related tree
      //Assumption is that none of the related components will match
      //componentTypeid
      matchingComponent = findComponentInRelatedTree(componentCursor,componentTypeId);

      if (matchingComponent != null) {
        return matchingComponent;
      }

      componentCursor = componentCursor.getParent();
    }

    // Any miss falls back to the start component, so a non-null input always gives a non-null
    // result and a caller cannot tell a miss from a hit. The evaluator then simply reads
    // properties from the component itself.
    return component;
  }

  // Get the chain from component to ancestor component (componentTypeId)
  public static List<Component> findAncestorChain(Component component, String componentTypeId) {
    // The returned list runs from the nearest ancestor outward and ends with the matched component
    // when there is one.
    List<Component> ancestorChain = new ArrayList<Component>();

    //If componentTypeId is null or component is null, the chain is empty
    if (componentTypeId == null || component == null) {
      return ancestorChain;
    }

    if (component.getTypeId().equals(componentTypeId)) {
      ancestorChain.add(component);
      return ancestorChain;
    }

    // Unlike findAncestorComponent, the climb starts at the parent. The start component's own
    // related components are never searched, and the start component never appears in the chain.
    Component componentCursor = component.getParent();
    Component matchingComponent = null;

    while (componentCursor != null) {

      //If no match found, check for componentCursor in related tree
      //Assumption is that none of the related components will match
      //componentTypeid
      matchingComponent = findComponentInRelatedTree(componentCursor,componentTypeId);

      if (matchingComponent != null) {
        ancestorChain.add(matchingComponent);
        return ancestorChain;
      }

      // Every level without a match is recorded. Example: A's parent is B and B's parent C has a
      // related component M of the wanted type. The result is [B, M]; C itself is not included.
      // With no match, the list holds every ancestor up to the root.
      ancestorChain.add(componentCursor);

      componentCursor = componentCursor.getParent();
    }

    return ancestorChain;
  }

  /**
   * Searches just one level: it returns the first component, in the order getAllRelatedComponents
   * yields them, whose type id equals componentTypeId, without descending into those components'
   * own related lists. A null argument or no match gives null.
   */
  private static Component findComponentInRelatedTree(Component component, String componentTypeId) {
    if (component == null || componentTypeId == null) {
      return null;
    }
    for (Component relatedComponent : component.getAllRelatedComponents()) {
      if (componentTypeId.equals(relatedComponent.getTypeId())) {
        return relatedComponent;
      }
    }
    return null;
  }

  /**
   * Decides whether a property of component is visible under a DependingOn rule tree. The root
   * operator "OR" starts from false and ORs the condition results; any other operator starts from
   * true and ANDs them. A condition with its own operator is evaluated recursively as a nested
   * group. A leaf condition picks the component to start from, resolves the ancestor that holds
   * the parameter, reads it and compares it according to the condition type. When
   * filteredComponent is given it replaces component as that start, unless the condition sets
   * filteredComponent to false.
   */
  public static boolean isParameterVisibleAccordingDependOnRule(Component component, ComponentType.DependingOn dependingOn, Metametadata metametadata, Component filteredComponent) {

    boolean propertyVisible = true;

    boolean isAndOperation = true;

    // A rule that is null or has no root operator is not examined at all, so its conditions are
    // ignored and the property counts as visible.
    if (dependingOn != null && dependingOn.getOperator() != null) {
      String rootOperator = dependingOn.getOperator();
      // Only the exact string "OR" switches to OR mode; any other operator value, including "or",
      // is treated as AND.
      if (rootOperator.equals("OR")) {
        isAndOperation = false;
        propertyVisible = false;
      }

      // This uses the four-argument variant so that its choice of component per condition is the
      // same as the one made in the loop below.
      if (APEXLangCompilerUtils.hasPendingRawParameters(component, dependingOn, metametadata, filteredComponent)) {
        return false; // Immediately. If it has pending parameters for the dependingOn property, it might not be visible.
      }

      for (ComponentType.DependingOn dependingOnCondition : dependingOn.getConditions()) {

        // Short-circuit: once an AND group is false or an OR group is true, no later condition can
        // change the result, so the remaining conditions and their lookups are skipped.
        if (isAndOperation && !propertyVisible || !isAndOperation && propertyVisible) {
          break;
        }

        // Seeded with the neutral value for the operator (true for AND, false for OR), so a
        // condition type that falls through to the default case leaves the running result
        // unchanged.
        boolean localOperation = isAndOperation;

        if (dependingOnCondition.getOperator() != null) {

          // A fresh rule holding only the conditions and operator is built, so the nested group is
          // evaluated under its own operator. filteredComponent is passed down unchanged.
          ComponentType.DependingOn nestedDependingOn = new ComponentType.DependingOn();
          nestedDependingOn.setConditions(dependingOnCondition.getConditions());
          nestedDependingOn.setOperator(dependingOnCondition.getOperator());
          localOperation = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component, nestedDependingOn, metametadata, filteredComponent);

          if (isAndOperation) {
            propertyVisible = propertyVisible & localOperation;
          } else {
            propertyVisible = propertyVisible | localOperation;
          }

        } else {

          Component selectedComponent = component; // Use filteredComponent unless the condition opts out of it
          // Boolean.FALSE.equals treats a null flag as opting in, so only an explicit false keeps
          // the original component.
          if (filteredComponent != null && !Boolean.FALSE.equals(dependingOnCondition.getFilteredComponent())) {
            selectedComponent = filteredComponent;
          }

          String dependingOnPropertyId = dependingOnCondition.getPropertyId();

          ComponentType.ComponentProperty componentProperty = null;

          // This falls back to selectedComponent itself when the condition names no component type
          // or no ancestor of that type is found.
          Component componentCursor = APEXLangCompilerUtils.findAncestorComponent(selectedComponent, dependingOnCondition.getComponentTypeId());

          // A property id takes precedence. When both the property id and the plugin static id are
          // null, this branch still runs, finds nothing and leaves componentProperty null.
          if (dependingOnPropertyId != null || dependingOnCondition.getPluginAttributeStaticId() == null) {//If property itself

            Map<String, ComponentType.ComponentProperty> componentProperties = componentCursor.getComponentType().getProperties();

            // getProperties may return null; the empty map lets the lookups below run without a
            // null check.
            if (componentProperties == null) {
              componentProperties = new HashMap<>();
            }

            componentProperty = componentProperties.get(dependingOnPropertyId);

            if (componentProperty == null && dependingOnPropertyId != null) {

              // If the resolved type does not define the property, this climbs through parents
              // that are linked by a one-to-one relation. It stops at the first type that defines
              // the property, and componentCursor is left on that parent, whose parameters are
              // read below.
              while (componentCursor.getComponentType().getParent() != null && componentCursor.getComponentType().getParent().isOneToOneRelation()
                  && componentCursor.getParent() != null && componentProperty == null) {
                componentCursor = componentCursor.getParent();
                componentProperties = componentCursor.getComponentType().getProperties();

                if (componentProperties == null) {
                  componentProperties = new HashMap<>();
                }

                componentProperty = componentProperties.get(dependingOnPropertyId);
              }
            }
          } else if (componentCursor.getComponentPlugin() != null) {//If based on plugin attribute stated id

            // Plugin attributes are matched by static id. On a match, the static id also becomes
            // the key used to read the parameter value below.
            for (ComponentPlugin.CustomAttribute customAttribute : componentCursor.getComponentPlugin().getCustomAttributes(componentCursor)) {

              if (customAttribute.getStaticId() != null && customAttribute.getStaticId().equals(
                  dependingOnCondition.getPluginAttributeStaticId())) {

                componentProperty = customAttribute.getComponentProperty();
                dependingOnPropertyId = dependingOnCondition.getPluginAttributeStaticId();
                break;
              }
            }
          }

          // Read from whichever component componentCursor ended on: the ancestor, a one-to-one
          // parent or the plugin component. Null means the parameter is not set there.
          ComponentParameter dependingOnParameter = componentCursor.getParameters().get(dependingOnPropertyId);

          // The referenced property's own DependingOn rule is checked first, without
          // filteredComponent. If that property is hidden, its stored value is not used for this
          // condition.
          if (componentProperty != null) {
            boolean visible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(componentCursor, componentProperty.getDependingOn(), metametadata);
            if (!visible) {
              //Parameter not visible, due to DependingOn.
              if (dependingOnCondition.isHasToExist()) {
                // A hidden property fails the condition only when the condition is marked
                // hasToExist. Otherwise the condition is skipped and the running result keeps its
                // value.
                if (isAndOperation) {
                  propertyVisible = propertyVisible & visible;
                } else {
                  propertyVisible = propertyVisible | visible;
                }
              }

              continue;
            }
          }

          // Support property / plugin custom attributes as condition values.

          String conditionValue = dependingOnCondition.getValue();
          String[] conditionValues = dependingOnCondition.getValues();

          // A value property makes the comparison value come from another parameter instead of the
          // literal value or values of the condition.
          if (dependingOnCondition.getValueProperty() != null) {

            String parameterPropertyId = dependingOnCondition.getValueProperty().getPropertyId();
            // Resolved from component rather than selectedComponent. hasPendingRawParameters
            // resolves the value property from the same component.
            Component componentValueCursor = APEXLangCompilerUtils.findAncestorComponent(component, dependingOnCondition.getValueProperty().getComponentTypeId());
            ComponentType.ComponentProperty valueComponentProperty = null;

            if (dependingOnCondition.getValueProperty().getPropertyId() != null) {

              valueComponentProperty = componentValueCursor.getComponentType().getProperties().get(dependingOnCondition.getValueProperty().getPropertyId());

            } else if (dependingOnCondition.getValueProperty().getPluginAttributeStaticId() != null
                && dependingOnCondition.getValueProperty().getPluginName() != null
                && dependingOnCondition.getValueProperty().getPluginName().equals(componentValueCursor.getPluginName())) {

              for (ComponentPlugin.CustomAttribute customAttribute : componentValueCursor.getComponentPlugin().getCustomAttributes(componentValueCursor)) {

                if (customAttribute.getStaticId().equals(dependingOnCondition.getValueProperty().getPluginAttributeStaticId())) {
                  valueComponentProperty = customAttribute.getComponentProperty();
                  parameterPropertyId = customAttribute.getStaticId();
                  break;
                }
              }
            }

            // The value parameter is used only if its property was found and is visible. An array
            // replaces conditionValues with its element values, and a scalar replaces
            // conditionValue. If the parameter is absent, the literal values stay in effect.
            if (valueComponentProperty != null
                && APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(componentValueCursor, valueComponentProperty.getDependingOn(), metametadata)) {
              ComponentParameter parameterFound = componentValueCursor.getParameters().get(parameterPropertyId);

              if (parameterFound != null) {
                if (parameterFound.getData() instanceof APEXLangArrayDataType) {
                  APEXLangArrayDataType dataArray = (APEXLangArrayDataType) parameterFound.getData();
                  conditionValues = new String[dataArray.getData().length];
                  int i = 0;
                  for (APEXLangDataType data : dataArray.getData()) {
                    conditionValues[i++] = data.getValue();
                  }
                } else {
                  conditionValue = parameterFound.getData().getValue();
                }
              }
            } else {
              // An unresolvable or hidden value property makes the condition false: under AND the
              // result becomes false, and under OR it stays as it was.
              if (isAndOperation) {
                propertyVisible = false;
              } else {
                propertyVisible = propertyVisible | false;
              }
              continue;
            }
          }

          // The placeholder is replaced by selectedComponent's own page id parameter, whose
          // property id comes from the mapping. No page ancestor is searched, and a missing
          // parameter makes the condition false.
          if ("#COMPONENT_PAGE_ID#".equals(conditionValue)) {

            ComponentParameter pageIdParameter = selectedComponent.getParameters().get(metametadata.getMapping().getPage().getPageId().getPropertyId());
            if (pageIdParameter == null) {
              if (isAndOperation) {
                propertyVisible = false;
              } else {
                propertyVisible = propertyVisible | false;
              }
              continue;
            } else {
              conditionValue = pageIdParameter.getValue();
            }
          }


          // "#COMPONENT#" holds only when the parameter on componentCursor is a reference whose
          // target is the component being evaluated. That is component, not selectedComponent, so
          // an ancestor's property can select the one child it points to.
          if ("#COMPONENT#".equals(conditionValue)) {

            boolean matchesComponent = false;

            ComponentParameter referencedComponentParam = componentCursor.getParameters().get(dependingOnPropertyId);
            if (referencedComponentParam != null && referencedComponentParam.getData() instanceof APEXLangReferenceDataType) {
              if (component.equals(((APEXLangReferenceDataType) referencedComponentParam.getData()).getReferencedComponent())) {
                matchesComponent = true;
              }
            }
            if (!matchesComponent) {
              if (isAndOperation) {
                propertyVisible = false;
              } else {
                propertyVisible = propertyVisible | false;
              }
            }

          } else {
            // Each case sets only localOperation; the result is folded into propertyVisible after
            // the switch under the group's operator.
            switch (dependingOnCondition.getType()) {
              case EQUALS:
                // For an array parameter, any element equal to conditionValue is enough. An absent
                // parameter matches only when conditionValue is null, for example when no value
                // was given.
                if (dependingOnParameter != null && dependingOnParameter.getData() instanceof APEXLangArrayDataType) {
                  boolean dataFound = false;
                  APEXLangArrayDataType dataArray = (APEXLangArrayDataType) dependingOnParameter.getData();
                  for (APEXLangDataType data : dataArray.getData()) {
                    if (data.getValue().equals(conditionValue)) {
                      dataFound = true;
                    }
                  }
                  localOperation = dataFound;
                } else {
                  if (dependingOnParameter != null) {
                    localOperation = dependingOnParameter.getValue() != null && dependingOnParameter.getValue().equals(conditionValue);
                  } else {
                    localOperation = conditionValue == null;
                  }
                }
                break;
              // True when componentCursor itself has the condition's component type and meets the
              // nested condition. Otherwise it is true when any direct child of that type meets
              // it. Grandchildren are not searched, and the children are checked without
              // filteredComponent.
              case EXISTS:
                localOperation = false;

                if (componentCursor.getTypeId().equals(dependingOnCondition.getComponentTypeId())
                    && isParameterVisibleAccordingDependOnRule(componentCursor, dependingOnCondition.getCondition(), metametadata, filteredComponent) ) {
                  localOperation = true;
                  break;
                }

                // Make sure the searched resource is in the scope of condition - must be this component or child of this component
                for(Component children : componentCursor.getChildrenList()) {
                  if (children.getTypeId().equals(dependingOnCondition.getComponentTypeId())) {
                    if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(children, dependingOnCondition.getCondition(), metametadata)) {
                      localOperation = true;
                      break;
                    }
                  }
                }
                break;
              // The exact negation of EXISTS, using the same two-step search: it becomes false as
              // soon as a matching component meets the nested condition.
              case NOT_EXISTS:
                localOperation = true;

                if (componentCursor.getTypeId().equals(dependingOnCondition.getComponentTypeId())
                    && isParameterVisibleAccordingDependOnRule(componentCursor, dependingOnCondition.getCondition(), metametadata, filteredComponent) ) {
                  localOperation = false;
                  break;
                }

                // Make sure the searched resource is in the scope of condition - must be this component or child of this component
                for(Component children : componentCursor.getChildrenList()) {
                  if (children.getTypeId().equals(dependingOnCondition.getComponentTypeId())) {
                    if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(children, dependingOnCondition.getCondition(), metametadata)) {
                      localOperation = false;
                      break;
                    }
                  }
                }
                break;
              case NOT_EQUALS:
                // Compares the parameter's value with no array handling. An absent parameter
                // counts as not equal unless conditionValue is null too.
                if (dependingOnParameter != null) {
                  localOperation = !dependingOnParameter.getValue().equals(conditionValue);
                } else {
                  localOperation = conditionValue != null;
                }
                break;
              case IN_LIST:
                // Declared in this case but reused by the later cases, because all cases of a
                // switch share one scope.
                boolean dataFound = false;
                if (conditionValues != null) {
                  // Example: with values {"A", NULL_VALUE}, an unset parameter, the value "A" or
                  // an array containing "A" all match, and "B" does not. A null values array
                  // always gives false.
                  if (dependingOnParameter != null && dependingOnParameter.getData() instanceof APEXLangArrayDataType) {
                    // True as soon as one array value is in the list
                    APEXLangArrayDataType dataArray = (APEXLangArrayDataType) dependingOnParameter.getData();
                    for (APEXLangDataType data : dataArray.getData()) {
                      if (Arrays.asList(conditionValues).contains(data.getValue())) {
                        dataFound = true;
                        break;
                      }
                    }
                  } else if (dependingOnParameter == null && Arrays.asList(conditionValues).contains(NULL_VALUE)) {
                    dataFound = true;
                  } else if (dependingOnParameter != null){
                    dataFound = dependingOnParameter != null && Arrays.asList(conditionValues).contains(dependingOnParameter.getValue());
                  }
                }
                localOperation = dataFound;
                break;
              case NOT_IN_LIST:
                // Mirror of IN_LIST: an absent parameter yields false when the list holds
                // NULL_VALUE and true otherwise. An array yields false if any element is listed.
                dataFound = false;
                if (conditionValues != null) {
                  if (dependingOnParameter != null && dependingOnParameter.getData() instanceof APEXLangArrayDataType) {
                    // False as soon as one array value is in the list
                    APEXLangArrayDataType dataArray = (APEXLangArrayDataType) dependingOnParameter.getData();
                    for (APEXLangDataType data : dataArray.getData()) {
                      for (String conditionVal : conditionValues) {
                        if (data.getValue().equals(conditionVal)) {
                          dataFound = true;
                          break;
                        }
                      }
                    }
                  } else if (dependingOnParameter == null && Arrays.asList(conditionValues).contains(NULL_VALUE)) {
                    dataFound = true;
                  } else if (dependingOnParameter != null){
                    for (String conditionVal : conditionValues) {
                      if (dependingOnParameter.getData().getValue().equals(conditionVal)) {
                        dataFound = true;
                        break;
                      }
                    }
                  }
                }
                localOperation = !dataFound;
                break;
              case STARTS_WITH_ANY:
                // True when the array element or the scalar value starts with any listed prefix,
                // and false for an absent parameter. When the parameter is present,
                // conditionValues is iterated directly and must be non-null.
                dataFound = false;

                if (dependingOnParameter != null && dependingOnParameter.getData() instanceof APEXLangArrayDataType) {
                  APEXLangArrayDataType dataArray = (APEXLangArrayDataType) dependingOnParameter.getData();
                  for (APEXLangDataType data : dataArray.getData()) {
                    for (String conditionVal : conditionValues) {
                      if (data.getValue().startsWith(conditionVal)) {
                        dataFound = true;
                        break;
                      }
                    }
                  }
                } else if (dependingOnParameter != null) {
                  for (String conditionVal : conditionValues) {
                    if (dependingOnParameter.getData().getValue().startsWith(conditionVal)) {
                      dataFound = true;
                      break;
                    }
                  }
                }

                localOperation = dataFound;

                break;
              case NOT_STARTS_WITH_ANY:
                // Negation of STARTS_WITH_ANY, so an absent parameter yields true.
                dataFound = false;

                if (dependingOnParameter != null && dependingOnParameter.getData() instanceof APEXLangArrayDataType) {
                  APEXLangArrayDataType dataArray = (APEXLangArrayDataType) dependingOnParameter.getData();
                  for (APEXLangDataType data : dataArray.getData()) {
                    for (String conditionVal : conditionValues) {
                      if (data.getValue().startsWith(conditionVal)) {
                        dataFound = true;
                        break;
                      }
                    }
                  }
                } else if (dependingOnParameter != null) {
                  for (String conditionVal : conditionValues) {
                    if (dependingOnParameter.getData().getValue().startsWith(conditionVal)) {
                      dataFound = true;
                      break;
                    }
                  }
                }

                localOperation = !dataFound;

                break;
              case CONTAINS_ANY:
                // Substring version of STARTS_WITH_ANY: any listed substring anywhere in an
                // element or the value is a match.
                dataFound = false;

                if (dependingOnParameter != null && dependingOnParameter.getData() instanceof APEXLangArrayDataType) {
                  APEXLangArrayDataType dataArray = (APEXLangArrayDataType) dependingOnParameter.getData();
                  for (APEXLangDataType data : dataArray.getData()) {
                    for (String conditionVal : conditionValues) {
                      if (data.getValue().contains(conditionVal)) {
                        dataFound = true;
                        break;
                      }
                    }
                  }
                } else if (dependingOnParameter != null) {
                  for (String conditionVal : conditionValues) {
                    if (dependingOnParameter.getData().getValue().contains(conditionVal)) {
                      dataFound = true;
                      break;
                    }
                  }
                }

                localOperation = dataFound;

                break;
              case NOT_CONTAINS_ANY:
                // Negation of CONTAINS_ANY: an absent parameter, or one whose values contain none
                // of the listed substrings, yields true.
                dataFound = false;

                if (dependingOnParameter != null && dependingOnParameter.getData() instanceof APEXLangArrayDataType) {
                  APEXLangArrayDataType dataArray = (APEXLangArrayDataType) dependingOnParameter.getData();
                  for (APEXLangDataType data : dataArray.getData()) {
                    for (String conditionVal : conditionValues) {
                      if (data.getValue().contains(conditionVal)) {
                        dataFound = true;
                        break;
                      }
                    }
                  }
                } else if (dependingOnParameter != null) {
                  for (String conditionVal : conditionValues) {
                    if (dependingOnParameter.getData().getValue().contains(conditionVal)) {
                      dataFound = true;
                      break;
                    }
                  }
                }

                //Returns true in case all conditions returned false
                localOperation = !dataFound;
                break;
              case CONTAINS:
                // The single-value CONTAINS and STARTS_WITH cases are false for an absent
                // parameter, while their NOT_ forms below count an absent parameter as true.
                localOperation = dependingOnParameter != null && (dependingOnParameter.getData().getValue().contains(conditionValue));
                break;

              case STARTS_WITH:
                localOperation = dependingOnParameter != null && (dependingOnParameter.getValue().startsWith(conditionValue));
                break;

              case NOT_CONTAINS:
                localOperation = dependingOnParameter != null && !(dependingOnParameter.getData().getValue().contains(conditionValue)) || dependingOnParameter == null;
                break;

              case NOT_STARTS_WITH:
                localOperation = dependingOnParameter != null && !(dependingOnParameter.getData().getValue().startsWith(conditionValue)) || dependingOnParameter == null;
                break;

              case REGEXP:
                // The pattern is compiled on every evaluation and tested with find(), so it
                // matches anywhere unless it is anchored. Example: "B" matches "ABC", but "^B"
                // does not.
                Pattern pattern = Pattern.compile(conditionValue);
                localOperation = dependingOnParameter != null && pattern.matcher(dependingOnParameter.getData().getValue()).find();
                break;
              case NOT_REGEXP:
                pattern = Pattern.compile(conditionValue);
                localOperation = dependingOnParameter != null && !pattern.matcher(dependingOnParameter.getData().getValue()).find() || dependingOnParameter == null;
                break;
              case NOT_FEATURES:
                // The feature cases delegate to featuresCase. NOT_FEATURES negates its plain
                // result, and FEATURE_IS_REQUIRED switches the plugin lookup to required standard
                // attributes.
                localOperation = !featuresCase(dependingOnParameter, dependingOnPropertyId, componentCursor, conditionValues, metametadata, conditionValue, false);
                break;
              case FEATURE_IS_REQUIRED:
                localOperation = featuresCase(dependingOnParameter, dependingOnPropertyId, componentCursor, conditionValues, metametadata, conditionValue, true);
                break;
              case FEATURES:
                localOperation = featuresCase(dependingOnParameter, dependingOnPropertyId, componentCursor, conditionValues, metametadata, conditionValue, false);
                break;
              case NOT_NULL:
                // NULL and NOT_NULL test only whether the parameter exists on componentCursor, not
                // what value it holds.
                localOperation = dependingOnParameter != null;
                break;
              case NULL:
                localOperation = dependingOnParameter == null;
                break;
              default:
                break;
            }

            // Folding by operator: under AND one false result makes the property hidden for good,
            // and under OR one true result makes it visible.
            if (isAndOperation) {
              propertyVisible = propertyVisible & localOperation;
            } else {
              propertyVisible = propertyVisible | localOperation;
            }
          }
        }
      }

    }

    return propertyVisible;
  }

  /**
   * Variant without filteredComponent, used when checking referenced properties, value properties
   * and child components, where the component itself is always the start.
   */
  public static boolean isParameterVisibleAccordingDependOnRule(Component component, ComponentType.DependingOn dependingOn, Metametadata metametadata) {
    return isParameterVisibleAccordingDependOnRule(component, dependingOn, metametadata, null);
  }

  /**
   * Both arguments are required and a null throws IllegalArgumentException. NON_NULL_VALUE in the
   * set accepts any value; otherwise the value must be in the set exactly, so {"X"} accepts "X"
   * only.
   */
  public static boolean shouldShowValue(Set<String> showForDeprecatedValuesSet, String sourceVal) {

    if (showForDeprecatedValuesSet == null) {
      throw new IllegalArgumentException("showForDeprecatedValuesSet cannot be null");
    }

    if (sourceVal == null) {
      throw new IllegalArgumentException("sourceVal cannot be null");
    }

    if (showForDeprecatedValuesSet.contains(NON_NULL_VALUE)) {// All values should be showed
      return true;
    }

    // Otherwise, the source value needs to be specified

    return showForDeprecatedValuesSet.contains(sourceVal);

  }

  /**
   * For each condition, checks one target: the value property's location if the condition has one,
   * otherwise the condition's own component type and property. It returns true at the first
   * pending parameter. Conditions inside nested groups are not examined, because a group condition
   * normally has no property id of its own.
   */
  public static boolean hasPendingRawParameters(Component component, ComponentType.DependingOn dependingOn, Metametadata metametadata) {
    if (dependingOn == null) {
      return false;
    }

    for (ComponentType.DependingOn dependingOnCondition : dependingOn.getConditions()) {

      ComponentType.ValueProperty valueProperty = dependingOnCondition.getValueProperty();

      String componentTypeId = valueProperty != null ? valueProperty.getComponentTypeId() : dependingOnCondition.getComponentTypeId();
      String propertyId = valueProperty != null ? valueProperty.getPropertyId() : dependingOnCondition.getPropertyId();
      String pluginAttrStaticId = valueProperty != null ? valueProperty.getPluginAttributeStaticId() : dependingOnCondition.getPluginAttributeStaticId();

      if (pendingRawParameter(component, componentTypeId, propertyId, pluginAttrStaticId, metametadata)) {
        return true;
      }
    }

    return false;
  }

  /**
   * This variant checks both the value property target and the condition target. Like the
   * evaluator, it resolves the value property from component and picks the condition's component
   * with the same filteredComponent rule, so both look at the same components.
   */
  public static boolean hasPendingRawParameters(Component component, ComponentType.DependingOn dependingOn, Metametadata metametadata, Component filteredComponent) {
    if (dependingOn == null) {
      return false;
    }

    for (ComponentType.DependingOn dependingOnCondition : dependingOn.getConditions()) {

      Component selectedComponent = component;
      // Same opt-out rule as the evaluator: a null or true flag uses filteredComponent, and only
      // an explicit false keeps component.
      if (filteredComponent != null && (dependingOnCondition.getFilteredComponent() == null || dependingOnCondition.getFilteredComponent())) {
        selectedComponent = filteredComponent;
      }

      ComponentType.ValueProperty valueProperty = dependingOnCondition.getValueProperty();

      // The value property target is resolved from component, as in the evaluator. Only the
      // condition's own target uses selectedComponent.
      if (valueProperty != null && pendingRawParameter(component, valueProperty.getComponentTypeId(), valueProperty.getPropertyId(),
          valueProperty.getPluginAttributeStaticId(), metametadata)) {
        return true;
      }

      if (pendingRawParameter(selectedComponent, dependingOnCondition.getComponentTypeId(), dependingOnCondition.getPropertyId(),
          dependingOnCondition.getPluginAttributeStaticId(), metametadata)) {
        return true;
      }

    }

    return false;
  }

  /**
   * Resolves the ancestor of the given type and then climbs from it to the nearest component that
   * still has a raw component. Returns true if that raw component has a pending parameter for the
   * property, looked up by group and property name. It also matches by name alone when the
   * property belongs to the type's default group. Failing both, it recurses into the property's
   * own DependingOn rule.
   */
  public static boolean pendingRawParameter(Component component, String componentTypeId, String propertyId, String pluginAttributeStaticId,
                                            Metametadata metametadata) {
    Component ancestor = findAncestorComponent(component, componentTypeId);
    Component componentCursor = ancestor;

    // Components built without a raw source are skipped, so pending input is taken from the
    // closest enclosing component that has one.
    while(componentCursor != null && componentCursor.getRawComponent() == null) {
      componentCursor = componentCursor.getParent();
    }

    if (componentCursor != null && componentCursor.getRawComponent() != null) {

      ComponentType.ComponentProperty componentProperty = null;

      if (propertyId == null && pluginAttributeStaticId != null) {

        if (ancestor.getComponentPlugin() != null) {

          // There is no break here, so if several attributes share the static id, the last one
          // wins.
          for (ComponentPlugin.CustomAttribute customAttribute : ancestor.getComponentPlugin().getCustomAttributes(ancestor)) {
            if (customAttribute.getStaticId() != null && customAttribute.getStaticId().equals(pluginAttributeStaticId)) {
              componentProperty = customAttribute.getComponentProperty();
            }
          }

        }

      } else if (propertyId != null) {

        if (ancestor.getComponentType().getProperties() != null) {

          componentProperty = ancestor.getComponentType().getProperties().get(propertyId);
        }
      }

      if (componentProperty != null) {

        if (componentCursor != null && componentCursor.getRawComponent() != null) {

          if (componentCursor.getRawComponent().findPendingParameter(componentProperty.getGroupName(), componentProperty.getPropertyName()) != null) {
            return true;
          } else if (componentProperty.getGroupId() != null && componentProperty.getGroupId().equals(component.getComponentType().getDefaultGroupId())
              && componentCursor.getRawComponent().findPendingParameter(null, componentProperty.getPropertyName()) != null) {
            return true;
          } else {//check recursively if there's also DependingOn attribute and it's related parameters are pending too
            // A property whose own visibility depends on pending parameters is itself treated as
            // pending, so the check follows DependingOn chains.
            if (hasPendingRawParameters(ancestor, componentProperty.getDependingOn(), metametadata)) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  // condition could be a parameter, a whole component, plugin or plugin action
  private static boolean featuresCase(ComponentParameter dependingOnParameter, String dependingOnPropertyId, Component componentCursor, String[] conditionValues, Metametadata metametadata, String conditionValue, boolean isRequiredFlag) {
    boolean localOperation;

    // The LOV type of the parameter's property chooses how features are gathered. An absent
    // parameter gives null and therefore false, unless no property id was given at all.
    LOV.LOVType dependingOnLOVType = (dependingOnParameter != null) ?
            dependingOnParameter.getProperty().getLov().getType() : null;

    // If should APEX Component itself be used
    if (dependingOnPropertyId == null) {
      // No property id means the component at componentCursor itself is tested, so COMPONENT mode
      // is forced.
      dependingOnLOVType = LOV.LOVType.COMPONENT;
    }

    if (dependingOnLOVType != null) {
      switch (dependingOnLOVType) {
        case COMPONENT: {
          Component caseComponent = componentCursor;

          // With a property id, the referenced component is tested instead. A parameter that is
          // missing or is not a reference makes the result false, and a reference without a target
          // falls back to componentCursor.
          if (dependingOnPropertyId != null) {
            if (componentCursor.getParameters().get(dependingOnPropertyId) != null
                    && componentCursor.getParameters().get(dependingOnPropertyId).getData() instanceof APEXLangReferenceDataType) {
              Component referencedComponent = ((APEXLangReferenceDataType) componentCursor.getParameters().get(dependingOnPropertyId).getData()).getReferencedComponent();
              if (referencedComponent != null) {
                caseComponent = referencedComponent;
              }
            } else {
              localOperation = false;
              break;
            }
          }

          Set<String> features = caseComponent.getFeatures(metametadata);
          localOperation = false;

          // A values array takes precedence and needs any one match; a single value is tested only
          // when there is no array, and with neither the result is false.
          if (conditionValues != null) {
            for(String value : conditionValues) {
              if (features.contains(value)) {
                localOperation = true;
                break;
              }
            }
          } else if (conditionValue != null) {
            localOperation = features.contains(conditionValue);
          }
          // Only when the component's own features miss are its related components tried, in
          // order; the first one with a match ends the search.
          if (!localOperation && caseComponent.getRelatedComponentsFound() != null) {
            for (Component relatedComponent : caseComponent.getRelatedComponentsFound()) {

              features = relatedComponent.getFeatures(metametadata);

              if (conditionValues != null) {

                for(String value : conditionValues) {
                  if (features.contains(value)) {
                    localOperation = true;
                    break;
                  }
                }
              } else if (conditionValue != null) {
                localOperation = features.contains(conditionValue);
              }

              if (localOperation) {
                break;
              }
            }
          }
          break;
        }
        case PLUGINS: {
          // Uses the plugin of componentCursor itself, without climbing. With isRequiredFlag, the
          // set holds only the standard attributes flagged TRUE. Example: {a: true, b: false, c:
          // null} gives {a}.
          if (componentCursor.getComponentPlugin() != null) {
            Set<String> features;
            if (isRequiredFlag) {
              Map<String, Boolean> stdAttributesIsRequired = componentCursor.getComponentPlugin().getStdAttributesIsRequired();
              features = new HashSet<>(stdAttributesIsRequired.size());
              for (Map.Entry<String, Boolean> entry : stdAttributesIsRequired.entrySet()) {
                if (Boolean.TRUE.equals(entry.getValue())) {
                  features.add(entry.getKey());
                }
              }
            } else {
              features = componentCursor.getComponentPlugin().getFeatures(metametadata);
            }
            localOperation = false;
            if (conditionValues != null) {
              for(String value : conditionValues) {
                if (features.contains(value)) {
                  localOperation = true;
                  break;
                }
              }
            } else if (conditionValue != null) {
              localOperation = features.contains(conditionValue);
            }
          } else {
            localOperation = false;
          }

          break;
        }

        case PLUGIN_ACTION_POSITIONS: {
          localOperation = false;

          Component pointerComponent = componentCursor;
          // The nearest component that has a plugin, starting at componentCursor, supplies the
          // positions.
          while(pointerComponent != null  && pointerComponent.getComponentPlugin() == null) {
            pointerComponent = pointerComponent.getParent();
          }

          if (pointerComponent != null && dependingOnParameter != null) {
            // The parameter's value selects the action whose positions are tested. Only
            // conditionValues is consulted here, so it must be non-null when a plugin and a
            // parameter are found.
            Set<String> features = pointerComponent.getComponentPlugin().getFeaturesActionPosition(dependingOnParameter.getValue(),metametadata);
            for(String value : conditionValues) {
              if (features.contains(value)) {
                localOperation = true;
                break;
              }
            }

          }
          break;
        }
        case PLUGIN_ACTION_TEMPLATES: {
          localOperation = false;

          Component pointerComponent = componentCursor;
          // The same climb as for action positions; here the action's templates are tested against
          // conditionValues.
          while(pointerComponent != null  && pointerComponent.getComponentPlugin() == null) {
            pointerComponent = pointerComponent.getParent();
          }

          if (pointerComponent != null && dependingOnParameter != null) {
            Set<String> features = pointerComponent.getComponentPlugin().getFeaturesActionTemplates(dependingOnParameter.getValue(),metametadata);
            for(String value : conditionValues) {
              if (features.contains(value)) {
                localOperation = true;
                break;
              }
            }

          }
          break;
        }

        default:
          localOperation = false;
      }
    } else {
      localOperation = false;
    }

    return localOperation;
  }

  public static Component getPage(ComponentParameter componentParameter, Metametadata metametadata) {

    // Delegates with the component that owns the parameter.
    return getPage(componentParameter.getComponent(), metametadata);

  }

  public static Component getPage(Component component, Metametadata metametadata) {

    // The page type id comes from the mapping's page id definition. The walk includes the
    // component itself and returns null when no ancestor has that type.
    String pageCompTypeId = metametadata.getMapping().getPage().getPageId().getComponentTypeId();

    Component comp = component;

    while (comp != null && !pageCompTypeId.equals(comp.getTypeId())) {
      comp = comp.getParent();
    }

    return comp;

  }

  /**
   * Immutable pair of the referenced application id and the theme id, produced by
   * getThemeDefinition.
   */
  public static class ThemeDefinition {
    private String refAppId;
    private String themeId;

    public ThemeDefinition(String refAppId, String themeId) {
      this.refAppId = refAppId;
      this.themeId = themeId;
    }

    public String getRefAppId() {
      return refAppId;
    }

    public String getThemeId() {
      return themeId;
    }
  }

  /**
   * Only reference data gives a result; anything else, or a missing parameter, returns null. A
   * value of the form "@/app/theme" is split into its two segments, so "@/100/42" gives app "100"
   * and theme "42", while "@/100/42/x" does not match and gives null. Other references need a
   * refAppId and use the whole string as the theme id.
   */
  public static ThemeDefinition getThemeDefinition(Mapping.ComponentTypePropertyId componentTypePropertyId, Component component) {

    String subscriptionProp = componentTypePropertyId.getPropertyId();

    ComponentParameter subsParam = component.getParameters().get(subscriptionProp);

    APEXLangDataType data = subsParam == null ? null : subsParam.getData();

    ThemeDefinition ret = null;

    if (data instanceof APEXLangReferenceDataType) {

      String ref = ((APEXLangStringDataType) data).getData();

      if (ref.startsWith("@/")) {
        Pattern p = Pattern.compile("^@/([^/]+)/([^/]+)$");
        Matcher m = p.matcher(data.getValue());

        if (m.matches()) {
          //m.group(1) -> appId
          //m.group(2) -> theme-id

          ret = new ThemeDefinition(m.group(1), m.group(2));
        }
      } else {
        String refAppId = ((APEXLangReferenceDataType) data).getRefAppId();

        if (refAppId != null) {
          ret =  new ThemeDefinition(refAppId, ((APEXLangStringDataType) data).getData());
        }

      }
    }

    return ret;
  }

  /**
   * Counts the ancestors of the path by walking getParent to null. Example: "a/b/c.apx" gives 2,
   * and a bare "c.apx" gives 0.
   */
  public static int getNumParentDirectories(Path path) {
    int count = 0;
    Path parent = path.getParent();

    while (parent != null) {
      count++;
      parent = parent.getParent();
    }

    return count;
  }

  /**
   * Picks the directory of the matching file with the fewest parent directories and returns it
   * with a trailing "/". On a tie the first file in the map's key order wins. Example: "p/x.apx"
   * and "p/q/y.apx" give "p/". With no matching file the result is "".
   */
  public static String determineProjectRoot(Map<String, APEXAppFile> fileMap, Metametadata metametadata) {
    Path projectRootPath = null;
    Integer smallestNumParentDir = null;

    String extension = getFileNameExtension(metametadata);

    for (String filePath: fileMap.keySet()) {
      if (!filePath.endsWith(extension)) {
        continue;
      }

      Path currFilePath = Path.of(filePath);
      int currNumParentDir = getNumParentDirectories(currFilePath);

      if (projectRootPath == null) {
        smallestNumParentDir = currNumParentDir;
        projectRootPath = currFilePath.getParent();
      } else if (currNumParentDir < smallestNumParentDir) {
        smallestNumParentDir = currNumParentDir;
        projectRootPath = currFilePath.getParent();
      }

      // A matching file at the top level means there is no directory to strip, so the search stops
      // early and the result is "".
      if (smallestNumParentDir == 0) {
        projectRootPath = null;
        break;
      }
    }

    // If projectRoot can't be found set to ""
    if (projectRootPath == null) {
      return "";
    } else {
      return projectRootPath + "/";
    }
  }

  public static boolean isAPEXLangFile(String path, Metametadata metametadata) {
    // A null path is never an APEX language file; otherwise only the extension chosen from the
    // metametadata decides.
    return path != null && path.endsWith(getFileNameExtension(metametadata));
  }

  public static String getFileNameExtension(Metametadata metametadata) {
    // The presence of a build ID alone chooses between APEX_EXTENSION and ".apex".
    return metametadata.getBuildID() == null ? ".apex" : APEX_EXTENSION;
  }

  /**
   * Builds the path from the outermost ancestor type inward by recursing through parent types
   * looked up by id, then removes every "#ext#" placeholder. Example: a parent with "pages/" and a
   * child with "page#ext#" give "pages/page". The recursion stops at a parent type without a file
   * path, so that type's own ancestors add nothing.
   */
  public static String getFullFilePath(ComponentType componentType, Metametadata metametadata) {
    String fullFilePath = "";

    if (componentType.getParent() != null) {
      ComponentType parentComponentType = metametadata.getComponentTypes().get(componentType.getParent().getComponentTypeId());
      fullFilePath += (parentComponentType != null && parentComponentType.getFilePath() != null) ? getFullFilePath(parentComponentType, metametadata) : "";
    }

    fullFilePath += (componentType.getFilePath() != null) ? componentType.getFilePath() : "";

    return fullFilePath.replace("#ext#", "");
  }

  /**
   * True only when the context defines a global page and the component's page has an identifier
   * parameter with that number. The identifier's data is cast to a numeric type and truncated to
   * an int before the comparison.
   */
  public static boolean onGlobalPage(APEXLangCompilerContext appCtx, Component component, Metametadata metametadata) {

    Integer globalPageNum = appCtx.getGlobalPage();

    if (globalPageNum != null) {

      Component page = APEXLangCompilerUtils.getPage(component, metametadata);

      if (page != null) {
        ComponentParameter cp = page.getParameters().get(page.getIdentifierPropertyId());
        if (cp != null) {
          APEXLangNumericDataType data = (APEXLangNumericDataType) cp.getData();
          Integer pageNum = data.getNumber().intValue();
          return globalPageNum.equals(pageNum);
        }
      }
    }

    return false;
  }

  public static boolean matchCandidateWithFilename(String filename, String componentFilepath, Metametadata metametadata) {
    // Concatenating with "" turns a null path into the string "null". Otherwise "#ext#" becomes
    // the active extension, so "pages/p1#ext#" with a build ID becomes "pages/p1.apx", which must
    // equal the filename exactly.
    String filepathDotApx = (componentFilepath + "")
            .replace("#ext#", APEXLangCompilerUtils.getFileNameExtension(metametadata));
    return filename.equals(filepathDotApx);
  }

  /**
   * Returns the ids of every component type whose singular name equals the given name, compared
   * case-sensitively. The order follows the map's iteration, and no match gives an empty
   * collection.
   */
  public static Collection<String> findComponentsWithName(String componentTypeName, Metametadata metametadata) {
    Collection<String> candiates = new ArrayList<>();

    for (Map.Entry<String, ComponentType> componentTypeEntry : metametadata.getComponentTypes().entrySet()) {
      ComponentType componentType = componentTypeEntry.getValue();
      if (componentType.getName().getSingular().equals(componentTypeName)) {
        candiates.add(componentTypeEntry.getKey());
      }
    }

    return candiates;
  }

  /**
   * For each component type, collects its one-to-one child types. Types without any such children
   * are left out of the outer map.
   */
  public static Map<String,Map<String,ComponentRelation>> getRelationComponents(Metametadata metametadata) {

    Map<String,Map<String,ComponentRelation>> componentTypeOneToOneRelationship = new HashMap<>();

    for(String componentTypeId : metametadata.getComponentTypes().keySet()) {
      Map<String, ComponentRelation> oneToOneRelationship = getRelationComponent(componentTypeId, metametadata);
      if (oneToOneRelationship.size() > 0) {
        componentTypeOneToOneRelationship.put(componentTypeId, oneToOneRelationship);
      }
    }

    return componentTypeOneToOneRelationship;
  }

  /**
   * The TreeMap keeps the child type ids sorted. Each value pairs the child type with the
   * DependingOn rule of its parent relation.
   */
  public static Map<String,ComponentRelation> getRelationComponent(String componentTypeId, Metametadata metametadata) {

    // Maps child component type id to its relation
    Map<String,ComponentRelation> oneToComponents = new TreeMap<>();

    for(Map.Entry<String, ComponentType> componentEntry : metametadata.getComponentTypes().entrySet()) {
      ComponentType componentType = componentEntry.getValue();
      if (componentType.getParent() != null && componentType.getParent().isOneToOneRelation() && componentType.getParent().getComponentTypeId().equals(componentTypeId)) {
        oneToComponents.put(componentEntry.getKey(), new ComponentRelation(componentType, componentType.getParent().getDependingOn()));
      }
    }

    return oneToComponents;
  }

  // Remove padding from basic, multi-line relational text.
  public static String getNormalizedText(String text, int startChar) {
    // The block starts at column startChar in the source. Putting back that many spaces gives the
    // first line the same indentation baseline as the later lines, so one minimum indent can be
    // removed from all of them. Example: startChar 2 and "```\n    a\n    b\n  ```" give the
    // indents 2, 4, 4 and 2, so the result is "  a\n  b". Null or unfenced text returns null.
    if (text != null) {

      Matcher m = MLT_REGEX.matcher(text);
      if ( m.matches() && m.group(2) != null ) {

        // Pad the text back to its original column
        String padding = startChar > 0 ? String.format("%"+startChar+"s","") : "";

        String padded = padding + text;

        // Find the minimum indentation
        int minIndent = Arrays.stream(padded.split("[\\r\\n]"))
                .filter( l -> l!= null && l.trim().length() > 0)
                .map(l -> l.replaceAll("\\S.*", "").length())
                .min(Integer::compare).orElse(0);

        StringBuilder stringBuilder = new StringBuilder();

        // Each \r and each \n is a separator, so a CRLF break produces an empty element between
        // two lines.
        String lines[] = padded.split("[\\r\\n]");

        // Drop the padding and the opening 3 backticks
        String line1 = lines[0].substring(startChar + 3);

        // Strip tag if present
        if (m.group(1) != null) {
          line1 = line1.substring(m.group(1).length());
        }
        // A one-line block such as "```sql select 1```" keeps " select 1" after the tag and the
        // closing backticks are removed. The loop and last-line steps below do nothing because
        // there is only one line.
        if (line1.endsWith("```")) {
          line1 = line1.substring(0,line1.length()-3);
        }

        if (line1.length() > 0) {
          stringBuilder.append(line1);
        }

        // For every other line (without first line and last line)
        // Starting from minimum indentation level
        for (int i = 1; i < lines.length-1; i++) {

          // No newline is added before the first middle line when the opening line held no
          // content, so an empty opening line does not produce a leading line break.
          if (stringBuilder.length() > 0 || i > 1) {
            stringBuilder.append("\n");
          }

          // If this line is part of the original text (not padding)
          // Add it
          if (lines[i].length() > minIndent) {
            stringBuilder.append(lines[i].substring(minIndent));
          }
        }

        // Last Line, without backticks
        if (lines.length > 1) {
          String lastLine = lines[lines.length-1];
          // The regex guarantees the text ends with the closing backticks. After they are removed,
          // only indentation or trailing content is left.
          lastLine = lastLine.substring(0, lastLine.length()-3);
          if (lastLine.length() > minIndent) {
            stringBuilder.append("\n");
            stringBuilder.append(lastLine.substring(minIndent));
          }
        }

        return stringBuilder.toString();
      }
    }
    return null;
  }

  // Fetching column of the ```
  public static int getBackTickColumn(RawParameter rawParameter) {
    // Returns the column where the opening backticks sit. If they are on the token's first line,
    // it is the token's column plus their offset. Example: a token at column 10 with text "x: ```"
    // gives 13. Otherwise it is the distance from the last newline before them: "x:\n  ```" gives
    // 2.
    String source = rawParameter.getToken().getText();
    int backTickPos = source.indexOf("```");

    int newLinePos = source.indexOf("\n");
    // When ``` after \n
    int backTickColumn;
    if ((newLinePos > backTickPos) || newLinePos == -1) {
      backTickColumn = rawParameter.getColumn() + backTickPos;
    }
    else {
      int startOfLine = source.substring(0, backTickPos).lastIndexOf("\n") + 1;
      backTickColumn = backTickPos - startOfLine;
    }
    return backTickColumn;
  }

}
