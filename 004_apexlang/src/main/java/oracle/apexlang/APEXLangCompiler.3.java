/*
 * Turns parsed raw components into typed Component objects checked against the metametadata,
 * filling in their parameters, defaults, plugins and one-to-one related components.
 * convertRawComponentsToComponents drives the work: for each raw component it resolves a type and
 * a parent, builds the component, and inherits a plugin from a matching ancestor. It then hands
 * the component to addComponentParametersFromRawComponent, which alternates repeated parameter
 * passes with default filling and creates related components two levels deep. All methods read the
 * shared metametadata and the per-type relation and genealogy maps held in the instance fields. An
 * APEXLangException for one component becomes an entry in the caller's error list and does not
 * stop the loop.
 */
package oracle.apexlang;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangDataType;
import oracle.apexlang.core.APEXLangDataTypeFactory;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.ComponentPlugin;
import oracle.apexlang.core.ComponentRelation;
import oracle.apexlang.core.Range;
import oracle.apexlang.core.RawComponent;
import oracle.apexlang.core.RawParameter;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

public class APEXLangCompiler {
	private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());
	/**
	 * Type ids given lenient handling: an unknown child of such a type is only logged, and
	 * components of such a type are built with ignoreErrors set. Set.of() makes the set immutable,
	 * so it cannot be extended at run time.
	 */
	public static final Set<String> componentTypesIgnoreErrors = Set.of();
	
	/**
	 * Pairs the resolved component type id with the parent the component is attached to. That
	 * parent is set after construction and may differ from the parent found through the raw tree.
	 */
	private static class ComponentFoundResult {
		private String componentTypeId;
		private Component parent;

		public ComponentFoundResult(String componentTypeId, Component parent) {
			this.componentTypeId = componentTypeId;
			this.parent = parent;
		}

		public String getComponentTypeId() {
			return componentTypeId;
		}

		public Component getParent() {
			return parent;
		}
	}

	/**
	 * Raw components must arrive with parents before children, because a parent is found only
	 * through componentLookUpMap entries made earlier in the loop. When a component has no raw
	 * parent, parentFromDifferenteSourceFile stands in as its parent. The returned list holds each
	 * built component followed by the related components that
	 * addComponentParametersFromRawComponent appends for it.
	 */
	private List<Component> convertRawComponentsToComponents(Collection<RawComponent> rawComponents, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, String filename, APEXLangCompilerContext appCtx, Component parentFromDifferenteSourceFile, boolean gettingContext) {		
		List<Component> parsedComponents = new ArrayList<>();
		Map<RawComponent, Component> componentLookUpMap = new HashMap<>();

		for (RawComponent rawComponent : rawComponents) {
			try {
				RawComponent rawParent = rawComponent.getParent();
				Component parentComponent = parentFromDifferenteSourceFile;
				
				if (rawParent != null) {
					// If the raw parent failed earlier it was never put in the map, so this yields
					// null and the child is resolved as if it had no parent.
					parentComponent = componentLookUpMap.get(rawParent);
				}

				ComponentFoundResult componentFound = findComponentForName(rawComponent, parentComponent);
			
				if (componentFound == null) {
					// Unknown children of component types listed in componentTypesIgnoreErrors are only logged
					if (parentComponent != null && componentTypesIgnoreErrors.contains(parentComponent.getTypeId())) {
						LOGGER.warning("Error on: " + filename + " for component " + rawComponent.getComponentTypeName()
						+ " (soft error): Not found children for " + parentComponent.getName() + " L"
						+ rawComponent.getLine());
						continue;
					} else {
						// Caught below, so an unknown component type becomes an INVALID_PROPERTY
						// syntax error and the loop moves on to the next raw component.
						throw new APEXLangException("Component: " + rawComponent.getComponentTypeName() + " not found");
					}
				}

				Boolean ignoreErrors = componentTypesIgnoreErrors.contains(componentFound.getComponentTypeId());
				ComponentType compType = metametadata.getComponentTypes().get(componentFound.getComponentTypeId());				
				Component parsedComponent = createComponentFromRawComponent(rawComponent, componentFound.getComponentTypeId(), compType, parentComponent, appCtx, ignoreErrors, warnings, errors, gettingContext);		
				// The parent from findComponentForName replaces the one passed to the constructor,
				// and only that parent receives the new child.
				parsedComponent.setParent(componentFound.getParent());

				if (componentFound.getParent() != null) {
					componentFound.getParent().addChildren(parsedComponent);
				}

				// A plugin component type names the ancestor type that owns the plugin. The walk
				// climbs parents until the type id matches. If the root is reached first, or the
				// ancestor has no plugin, the component keeps whatever plugin it already had.
				if (compType.getPlugin() != null && compType.getPlugin().getComponentTypeId() != null) {
					String requiredTypeId = compType.getPlugin().getComponentTypeId();
					Component ancestor = componentFound.getParent();

					while (ancestor != null && !requiredTypeId.equals(ancestor.getTypeId())) {
						ancestor = ancestor.getParent();
					}

					if (ancestor != null) {
						ComponentPlugin componentPlugin = ancestor.getComponentPlugin();
	
						if (componentPlugin != null) {
							// The new ComponentPlugin reuses the ancestor's plugin, genealogy,
							// plugin type and flags, but takes this component type's own plugin
							// descriptor, so each level sees its own custom attributes.
							parsedComponent.setComponentPlugin(new ComponentPlugin(componentPlugin.getPlugin(), componentPlugin.getAllPluginsTreeGenealogy(), compType.getPlugin(), componentPlugin.getPluginType(), metametadata, componentPlugin.isNativePlugin(), componentPlugin.isCentral()));
						}
					}
				}

				parsedComponents.add(parsedComponent);
				// The component is stored before its parameters are added. If a later step throws,
				// the component stays in both the result list and the map, so its children still
				// find it.
				componentLookUpMap.put(rawComponent, parsedComponent);
				addExternalIdentifier(parsedComponent, rawComponent);
				addDefaltToCurrentComponent(parsedComponent);
				addComponentParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors, warnings, errors, parsedComponents, appCtx, true, gettingContext);
			} catch (APEXLangException e) {
				// The error is anchored on the external identifier when the source has one.
				// Otherwise it spans the whole raw component.
				Range externalIdentifierRange = rawComponent.getExternalIdentifierRange();

				if (externalIdentifierRange == null) {
					externalIdentifierRange = new Range(rawComponent.getRangeStart(), rawComponent.getRangeEnd());
				}

				errors.add(
					new APEXLangSyntaxError(
						rawComponent.getLine(),
						rawComponent.getColumn(),
						"Invalid property: " + rawComponent.getExternalIdentifierValue() + "\n" + e.getMessage(),
						externalIdentifierRange.getStart(),
						rawComponent.getExternalIdentifierValue(),
						externalIdentifierRange.getStart(),
						externalIdentifierRange.getEnd(),
						filename,
						APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
						null
					)
				);
			}
		}

		return parsedComponents;
	}


	/**
	 * Adds defaults only for plugin custom attributes that have no parameter yet, are required and
	 * declare a default value. Any APEXLangException aborts the remaining attributes of this
	 * component and is only logged.
	 */
	private void addDefaultValuesForPlugin(Component parsedComponent) {		
      try {
			ComponentPlugin plugin = parsedComponent.getComponentPlugin();

			if (plugin != null) {
				for (ComponentPlugin.CustomAttribute customAttribute : plugin.getCustomAttributes(parsedComponent)) {
					String propertyId = customAttribute.getStaticId();
					
					ComponentParameter parameterCustomAttribute = parsedComponent.getParameters().get(propertyId);
					boolean isRequired = parsedComponent.isPropertyRequired(propertyId, true, metametadata);

					if (parameterCustomAttribute == null && isRequired && customAttribute.getComponentProperty().getDefaultValue() != null) {
						// Only the first depends-on condition is followed. The attribute it names
						// gets its own default first, so the visibility check below can see a
						// value.
						if (customAttribute.getComponentProperty().getDependingOn() != null && customAttribute.getComponentProperty().getDependingOn().getConditions() != null && customAttribute.getComponentProperty().getDependingOn().getConditions().length > 0) {
							String customAttributePropertyId = customAttribute.getComponentProperty().getDependingOn().getConditions()[0].getPluginAttributeStaticId();
							addDefaultValueRecursiveForDependsOn(parsedComponent, customAttributePropertyId, true, parsedComponent.getTypeId());
						}

						// A default is skipped while the attribute is hidden by its depends-on
						// rule, or while a raw parameter for it or for its depends-on attributes
						// is still pending. This keeps a value written in the source from being
						// preceded by a default before it compiles.
						if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(parsedComponent, customAttribute.getComponentProperty().getDependingOn(), metametadata)  && !APEXLangCompilerUtils.pendingRawParameter(parsedComponent, parsedComponent.getTypeId(), null, propertyId, metametadata) && !APEXLangCompilerUtils.hasPendingRawParameters(parsedComponent, customAttribute.getComponentProperty().getDependingOn(), metametadata)) {
							ComponentType.ComponentProperty componentProperty = customAttribute.getComponentProperty();
							ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
							String dataType = apiParameter == null ? null : apiParameter.getDataType();
							String value = componentProperty.getDefaultValue();
							String yesValue = customAttribute.getProperty().getYesValue();
							String noValue = customAttribute.getProperty().getNoValue();
							PropertyType propertyType = metametadata.getPropertyTypes().get(customAttribute.getProperty().getType());
							// Falls back to string handling when the property's type is missing
							// from the metametadata.
							String propertyDataType ="string";

							if ( propertyType != null){
								propertyDataType = propertyType.getDataType();
							}
						
							if ("boolean".equals(propertyDataType) && componentProperty.getDefaultValue() != null) {
								// Boolean defaults become "true" or "false" by comparing them with
								// the property's yes value. For example, with yesValue "Y" a
								// default of "Y" gives "true", and any other default, such as "N",
								// gives "false".
								value = componentProperty.getDefaultValue().equals(yesValue) ? "true" : "false";
							}							
							
							parsedComponent.addParameter(
								propertyId,
								new ComponentParameter(
									parsedComponent,
									APEXLangDataTypeFactory.createDataType(value, propertyDataType, yesValue, noValue, dataType, false, "", componentProperty.getApiExpression()),
									parsedComponent.getRange().getStart(),
									parsedComponent.getRange().getEnd(),
									parsedComponent.getRange().getStart(),
									parsedComponent.getRange().getEnd(),
									parsedComponent.getLine(),
									parsedComponent.getColumn(),
									false,
									true,
									customAttribute.getProperty(),
									true,
									false,
									componentProperty,
									null
								)
							);
						}
					}
				}
			}
		} catch (APEXLangException x){
			LOGGER.warning("There is a issue with APEXlang metametadata");
		}
	}

	/**
	 * Turns the external identifier written on the raw component into a parameter for the type's
	 * identifier property. Types without an identifier property get nothing.
	 */
	private void addExternalIdentifier(Component parsedComponent, RawComponent rawComponent)
			throws APEXLangException {
		if (rawComponent.getExternalIdentifierRange() != null) {
			String identifierPropertyId = parsedComponent.getComponentType().getIdentifierPropertyId();

			if (identifierPropertyId != null) {
				Property property = metametadata.getProperties().get(identifierPropertyId);
				PropertyType propertyType = metametadata.getPropertyTypes().get(property.getType());
				ComponentType.ComponentProperty componentProperty = parsedComponent.getComponentType().getProperties().get(identifierPropertyId);
				ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
				String dataType = apiParameter == null ? null : apiParameter.getDataType();

				// Without an API parameter the identifier is handled as a string.
				if (dataType == null) {
					dataType = "string";
				}
					
				APEXLangDataType data = APEXLangDataTypeFactory.createDataType(rawComponent.getExternalIdentifierValue(), propertyType.getDataType(), "", "", dataType, false, "", componentProperty.getApiExpression());
				ComponentParameter externalIdentifierParameter = new ComponentParameter(
						parsedComponent, data,
						rawComponent.getExternalIdentifierKeyRange().getStart(),
						rawComponent.getExternalIdentifierKeyRange().getEnd(),
						rawComponent.getExternalIdentifierValueRange().getStart(),
						rawComponent.getExternalIdentifierValueRange().getEnd(), rawComponent.getLine(),
						rawComponent.getColumn(), true, false, property,
						false, true, componentProperty, null);
				// Writes straight into the parameter map, replacing any parameter already stored
				// under the identifier property id.
				parsedComponent.getParameters().put(parsedComponent.getComponentType().getIdentifierPropertyId(), externalIdentifierParameter);
			}
		}
	}

	/**
	 * Creates one component for each possible one-to-one relation that has not been found yet and
	 * whose depends-on rule, when it has conditions, is met. Already found relations are skipped,
	 * so calling this again after more parameters compile adds only the relations that have since
	 * become visible.
	 */
	private void addRelatedComponents(Component parsedComponent)  {
		if (parsedComponent.getPossibleComponentRelations() != null && parsedComponent.getPossibleComponentRelations().size() > 0) {
			for (Map.Entry<String, ComponentRelation> componentOneToOneEntry : parsedComponent.getPossibleComponentRelations().entrySet()) {
				String componentOneToOneId = componentOneToOneEntry.getKey();

				if (parsedComponent.getRelatedComponentsFoundMap().get(componentOneToOneId) != null) {
					continue;
				}

				ComponentRelation componentOneToOne = componentOneToOneEntry.getValue();
				boolean match = true;

				if (componentOneToOne.getDependingOn() != null && componentOneToOne.getDependingOn().getConditions().length > 0) {
					match &= APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(parsedComponent, componentOneToOne.getDependingOn(), metametadata);
				}

				if (match) {
					ComponentType componentType = componentOneToOne.getComponentType();
					// The relation key doubles as the type id for the relation and genealogy
					// lookups, and the component starts with an empty child list.
					Component component = new Component(componentOneToOneId, componentType, componentType.getParent().getComponentTypeId(), parsedComponent, new ArrayList<>(), componentTypeOneToOneRelationship.get(componentOneToOneId), componentTypeGeneaolgy.get(componentOneToOneId));

					component.setParent(parsedComponent);

					// The related component inherits the owner's plugin, combined with its own
					// type's plugin descriptor, only when both are present.
					if (parsedComponent.getComponentPlugin() != null && componentType.getPlugin() != null) {
						ComponentPlugin parentPlugin = parsedComponent.getComponentPlugin();

						component.setComponentPlugin(new ComponentPlugin(parentPlugin.getPlugin(), parentPlugin.getAllPluginsTreeGenealogy(), componentType.getPlugin(), parentPlugin.getPluginType(), metametadata, parentPlugin.isNativePlugin(), parentPlugin.isCentral()));
					}

					addDefaltToCurrentComponent(component);
					parsedComponent.getRelatedComponentsFoundMap().put(component.getTypeId(), component);
				}
			}
		}
	}

	/**
	 * Makes one pass over the pending raw parameters and marks each one that compiles. It returns
	 * those still pending, which later calls use as the measure of progress.
	 */
	private Collection<RawParameter> addParametersFromRawComponent(Component parsedComponent, RawComponent rawComponent, boolean ignoreErrors, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, boolean finalPass, APEXLangCompilerContext appCtx, boolean gettingContext) {
		for (RawParameter rawParameter : rawComponent.getPendingRawParameters()) {					
			if (addParameterIntoComponent(parsedComponent, rawParameter, warnings, errors, rawComponent.getFilename(), finalPass, ignoreErrors, appCtx, gettingContext)) {
				rawComponent.rawParameterCompiled(rawParameter);
			}
		}

		return rawComponent.getPendingRawParameters();
	}

	/**
	 * Repeats passes until a pass leaves the same number of pending parameters as the one before.
	 * The -1 start forces at least one pass. For example, 5 pending goes to 2 after the first pass
	 * (2 differs from 0), and if the second pass also leaves 2 the loop stops. If the first pass
	 * leaves 0, that equals the previous count of 0 and the loop stops after one pass.
	 */
	private Collection<RawParameter> addAndExhaustParametersFromRawComponent(Component parsedComponent, RawComponent rawComponent, boolean ignoreErrors, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, APEXLangCompilerContext appCtx, boolean gettingContext) {
		Collection<RawParameter> rawParametersForNextPass = new ArrayList<>();
		int previousRawParametersSize = -1;
		addDefaltToCurrentComponent(parsedComponent);
		addDefaultValuesForPlugin(parsedComponent);

		while (rawParametersForNextPass.size() != previousRawParametersSize) {
			previousRawParametersSize = rawParametersForNextPass.size();
			rawParametersForNextPass = addParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors, warnings, errors, false, appCtx, gettingContext);
			// Defaults are refreshed after every pass, because newly compiled parameters can make
			// depends-on properties visible and their defaults can let other pending parameters
			// compile on the next pass.
			addDefaltToCurrentComponent(parsedComponent);
			addDefaultValuesForPlugin(parsedComponent);
		}

		return rawParametersForNextPass;
	}

	/**
	 * Last resort for parameters still pending after the main sequence. It fills defaults, and
	 * plugin defaults, into related components one and two levels down, then runs the parameter
	 * loop once more.
	 */
	private Collection<RawParameter> addAndExhaustParametersFromRawComponentAndAddDefaults(Component parsedComponent, RawComponent rawComponent, boolean ignoreErrors, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, APEXLangCompilerContext appCtx, boolean gettingContext) {
		addDefaltToCurrentComponent(parsedComponent);

		for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
			ComponentType oneToComponentType = metametadata.getComponentTypes().get(oneToOneComponent.getTypeId());
			Set<String> componentPropertyIds = oneToComponentType.getProperties().keySet();

			addDefaultValuesForPlugin(oneToOneComponent);

			for (String componentPropertyId : componentPropertyIds) {
				addDefaultValueRecursiveForDependsOn(oneToOneComponent, componentPropertyId, false, oneToOneComponent.getTypeId());
			}
		}

		for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
			for (Component oneToOneToOneComponent : oneToOneComponent.getRelatedComponentsFound()) {
				ComponentType oneToOneToOneComponentType = metametadata.getComponentTypes().get(oneToOneToOneComponent.getTypeId());
				Set<String> componentPropertyIds = oneToOneToOneComponentType.getProperties().keySet();

				addDefaultValuesForPlugin(oneToOneToOneComponent);
				
				for (String componentPropertyId : componentPropertyIds) {
					addDefaultValueRecursiveForDependsOn(oneToOneToOneComponent, componentPropertyId, false, oneToOneToOneComponent.getTypeId());
				}
			}
		}

		return addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors, warnings, errors, appCtx, gettingContext);
	}

	/**
	 * Second level of addRelatedComponents. For every related component it creates its own missing
	 * one-to-one relations under the same skip and depends-on rules. Defaults for these are filled
	 * in by the caller afterwards, not here.
	 */
	private void addRelatedToRelatedComponents(Component parsedComponent) {
		for (Component relatedComponent : parsedComponent.getRelatedComponentsFound()) {
			if (relatedComponent.getPossibleComponentRelations() == null) {
				continue;
			}

			for (Map.Entry<String, ComponentRelation> componentOneToOneEntry : relatedComponent.getPossibleComponentRelations().entrySet()) {
				String componentOneToOneId = componentOneToOneEntry.getKey();

				if (relatedComponent.getRelatedComponentsFoundMap().get(componentOneToOneId) != null) {
					continue;
				}

				ComponentRelation componentOneToOne = componentOneToOneEntry.getValue();
				boolean match = true;

				if (componentOneToOne.getDependingOn() != null && componentOneToOne.getDependingOn().getConditions().length > 0) {
					match &= APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(relatedComponent, componentOneToOne.getDependingOn(), metametadata);
				}

				if (match) {
					ComponentType componentType = componentOneToOne.getComponentType();
					Component component = new Component(componentOneToOneId, componentType, componentType.getParent().getComponentTypeId(), relatedComponent, new ArrayList<>(), componentTypeOneToOneRelationship.get(componentOneToOneId), componentTypeGeneaolgy.get(componentOneToOneId));

					component.setParent(relatedComponent);

					if (parsedComponent.getComponentPlugin() != null && componentType.getPlugin() != null) {
						ComponentPlugin parentPlugin = parsedComponent.getComponentPlugin();

						parsedComponent.setComponentPlugin(new ComponentPlugin(parentPlugin.getPlugin(), parentPlugin.getAllPluginsTreeGenealogy(), componentType.getPlugin(), parentPlugin.getPluginType(), metametadata, parentPlugin.isNativePlugin(), parentPlugin.isCentral()));
					}

					relatedComponent.getRelatedComponentsFoundMap().put(component.getTypeId(), component);
				}
			}
		}
	}

	/**
	 * Tries to give every property of the component's type a default, following depends-on chains,
	 * with the flag set to false. Properties that are hidden or already set are left to the
	 * recursive helper to decide.
	 */
	private void addDefaltToCurrentComponent(Component parsedComponent) {
		Set<String> componentPropertyIds = parsedComponent.getComponentType().getProperties().keySet();

		for (String componentPropertyId : componentPropertyIds) {
			addDefaultValueRecursiveForDependsOn(parsedComponent, componentPropertyId, false, parsedComponent.getTypeId());
		}
	}
	
	/**
	 * Order matters: related components need the owner's parameters compiled so their depends-on
	 * rules can be evaluated. They are therefore created only after a full parameter loop, and
	 * created again after the next loop to catch relations that became visible.
	 */
	private void addComponentParametersFromRawComponent(Component parsedComponent, RawComponent rawComponent, boolean ignoreErrors, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, List<Component> parsedComponents, APEXLangCompilerContext appCtx, boolean finalPass, boolean gettingContext) throws APEXLangException {
		Collection<RawParameter> rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors, warnings, errors, appCtx, gettingContext);
		addDefaltToCurrentComponent(parsedComponent);
		addDefaultValuesForPlugin(parsedComponent);

		addRelatedComponents(parsedComponent);
		
		rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors, warnings, errors, appCtx, gettingContext);

		addRelatedComponents(parsedComponent);

		for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
			// Related components go into the caller's result list right after their owner. They
			// are not put in componentLookUpMap, so raw children can never resolve to them.
			parsedComponents.add(oneToOneComponent);
			ComponentType oneToComponentType = metametadata.getComponentTypes().get(oneToOneComponent.getTypeId());
			Set<String> componentPropertyIds = oneToComponentType.getProperties().keySet();

			addDefaultValuesForPlugin(oneToOneComponent);

			for (String componentPropertyId : componentPropertyIds) {
				addDefaultValueRecursiveForDependsOn(oneToOneComponent, componentPropertyId, false, oneToOneComponent.getTypeId());
			}
		}

		addRelatedToRelatedComponents(parsedComponent);

		for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
			for (Component oneToOneToOneComponent : oneToOneComponent.getRelatedComponentsFound()) {
				parsedComponents.add(oneToOneToOneComponent);
				ComponentType oneToOneToOneComponentType = metametadata.getComponentTypes().get(oneToOneToOneComponent.getTypeId());
				Set<String> componentPropertyIds = oneToOneToOneComponentType.getProperties().keySet();

				addDefaultValuesForPlugin(oneToOneToOneComponent);

				for (String componentPropertyId : componentPropertyIds) {
					addDefaultValueRecursiveForDependsOn(oneToOneToOneComponent, componentPropertyId, false, oneToOneToOneComponent.getTypeId());
				}
			}
		}

		rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors, warnings, errors, appCtx, gettingContext);

		// Nothing left pending means no extra defaulting is needed. Parameters still pending after
		// the final call are dropped here, because its result is not used.
		if (rawParametersToReview.size() == 0) {
			return;
		}

		rawParametersToReview = addAndExhaustParametersFromRawComponentAndAddDefaults(parsedComponent, rawComponent, ignoreErrors, warnings, errors, appCtx, gettingContext);
	}

	/**
	 * A type without a parent type gets an empty parent type id. The first parameter loop runs
	 * here, before the caller sets the resolved parent and adds the component to its children.
	 */
	private Component createComponentFromRawComponent(RawComponent rawComponent, String componentTypeId, ComponentType compType, Component parent, APEXLangCompilerContext appCtx, boolean ignoreErrors, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, boolean gettingContext) {
		String parentTypeId = compType.getParent() != null ? compType.getParent().getComponentTypeId() : "";
		Component parsedComponent = new Component(componentTypeId, compType, parentTypeId, rawComponent, parent, componentTypeOneToOneRelationship.get(componentTypeId), componentTypeGeneaolgy.get(componentTypeId));
		
		addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors, warnings, errors, appCtx, gettingContext);

		return parsedComponent;
	}

	/**
	 * Source of component types, properties and property types for every lookup in this class.
	 */
	private Metametadata metametadata;
	/**
	 * Maps a component type id to its possible one-to-one relations. It is read for every
	 * component built, and a missing id passes null to the Component constructor.
	 */
	private Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship;
	/**
	 * Maps a component type id to its list of ancestor component types, handed to each new
	 * Component alongside the relation map.
	 */
	private Map<String, List<ComponentType>> componentTypeGeneaolgy;
}
