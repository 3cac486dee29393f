/*
 * Compiles APEX language source against a Metametadata model, which supplies the component types,
 * properties, property types, groups and mappings that every step looks up. The shown methods work
 * on components already parsed from files. They fill required API parameters with default values,
 * report missing required parameters and child counts outside their min/max limits, and apply
 * deployment overrides keyed by component type and property. They also build a compiler context in
 * which compiled plugin components are grouped with their children. getAppCtxData reads the
 * current theme, the global page and the central theme subscription from the parsed components,
 * and consults centralThemes for plain string references. Problems are collected into
 * caller-supplied error and warning lists rather than thrown, except in
 * addDefaultValueForRequiredApiParameter.
 */
package oracle.apexlang;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangDataType;
import oracle.apexlang.core.APEXLangDataTypeFactory;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangIntegerDataType;
import oracle.apexlang.core.APEXLangMissingRequiredPropertyError;
import oracle.apexlang.core.APEXLangReferenceDataType;
import oracle.apexlang.core.APEXLangStringDataType;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangSyntaxError.ErrorType;
import oracle.apexlang.core.APEXLangValidationException;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.APEXLangWarning.WarningType;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.ComponentPlugin.CustomAttribute;
import oracle.apexlang.core.DeploymentValue;
import oracle.apexlang.core.RawComponent;
import oracle.apexlang.core.RawParameter;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.ComponentType.ComponentProperty;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

/**
 * Source code compiler for the APEX language, driven by the Metametadata.
 */
public class APEXLangCompiler
{
    /**
     * Model that every lookup in this class resolves against; component type, property and
     * property type ids taken from components are used as keys into its maps, so those ids are
     * expected to be present.
     */
    private Metametadata metametadata;

    /**
     * Keyed by application id; getAppCtxData accepts a plain string theme subscription only when
     * its application id is a key of this map.
     */
    private Map<String, APEXLangCompilerContext> centralThemes; // NOPMD

    /**
     * Maps a parent component type id to the child component type ids it may hold, each with a
     * Parent rule carrying min/max counts, a depending-on condition and a one-to-one flag. While
     * this is null, checkChildComponents does nothing.
     */
    private Map<String, Map<String, ComponentType.Parent>> childComponentParents;

    /*
     * If the component has no parameter for the given property and the property's API parameter is required,
     * a parameter holding the property's default value is added to the component.
     */
    void addDefaultValueForRequiredApiParameter(Component component, String componentPropertyId)
            throws APEXLangException
    {

        // A parameter that already exists, whether written in source or added earlier, is never
        // replaced; only absent ones get a default.
        if (!component.getParameters().containsKey(componentPropertyId))
        {
            ComponentType.ComponentProperty mmdComponentProp = metametadata.getComponentTypes()
                    .get(component.getTypeId()).getProperties().get(componentPropertyId);
            // Properties without an API parameter definition are left untouched.
            ComponentType.ApiParameter mmdApiParameter = mmdComponentProp.getApiParameter();
            if (mmdApiParameter != null)
            {
                Boolean isApiParameterRequired = mmdApiParameter.getIsRequired();
                // A null required flag counts as not required.
                if (isApiParameterRequired != null && isApiParameterRequired.booleanValue() == true
                        && component.getParameters().get(componentPropertyId) == null)
                {
                    try
                    {
                        Property mmdProperty = metametadata.getProperties().get(componentPropertyId);
                        PropertyType mmdPropertyType = metametadata.getPropertyTypes().get(mmdProperty.getType());
                        // When the API parameter declares no data type, the default value is built
                        // as a string.
                        String dataType = (mmdApiParameter.getDataType() == null) ? "string"
                                : mmdApiParameter.getDataType();
                        APEXLangDataType data = APEXLangDataTypeFactory.createDataType(mmdComponentProp.getDefaultValue(),
                                mmdPropertyType.getDataType(), mmdProperty.getYesValue(), mmdProperty.getNoValue(),
                                dataType, false, mmdProperty.getMultiValueDelimiter(),
                                mmdComponentProp.getApiExpression());
                        // The zeros fill the line, column and range positions, because this
                        // parameter comes from the metametadata and not from any source text.
                        ComponentParameter newParam = new ComponentParameter(component, data, 0, 0, 0, 0, 0, 0, false,
                                false, mmdProperty, false, false, mmdComponentProp, null);
                        component.addParameter(componentPropertyId, newParam);
                    }
                    catch (APEXLangException e)
                    {
                        // Rethrows with a message naming this step; only the message of the caught
                        // exception is carried over, not the exception itself.
                        throw new APEXLangException(
                                "Failed to create data type for adding default value for required api parameter: "
                                        + e.getMessage());
                    }
                }

            }

        }
    }

    /**
     * Adds a MINIMUM_COMPONENTS_ERROR or MAXIMUM_COMPONENTS_ERROR to errors for every component,
     * or related component, whose count of children of a given type falls outside the limits of
     * its Parent rule; nothing is thrown.
     */
    void checkChildComponents(List<Component> componentParameters, List<APEXLangSyntaxError> errors)
    {

        // Only check for valid child components if we're actually populating the Child Components related field.
        if (childComponentParents != null)
        {

            // Loop through all components and their related components and see if any violate min/max
            // definitions defined as "parents" in the metametadata.
            for (Component component : componentParameters)
            {

                // For each related component, check the min/max and visibility of its possible child components.
                for (Component relatedComponent : component.getAllRelatedComponents())
                {

                    // See if the current component has any possible child components
                    Map<String, ComponentType.Parent> possibleChildComponentTypeParents = childComponentParents
                            .get(relatedComponent.getTypeId());
                    if (possibleChildComponentTypeParents != null)
                    {

                        // Each entry pairs a possible child type id with the rule that limits how
                        // many of that type the current component may hold.
                        for (Entry<String, ComponentType.Parent> entry : possibleChildComponentTypeParents.entrySet())
                        {

                            String childComponentType = entry.getKey();
                            ComponentType.Parent parent = entry.getValue();

                            Integer min = parent.getMinComponents();
                            Integer max = parent.getMaxComponents();
                            if (min != null || max != null)
                            { // No need to check further if no min/max is enforced
                              // Note that the min/max is only relevant if the "parent" definition
                              // is visible in the parent component.

                                boolean isVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
                                        relatedComponent, parent.getDependingOn(), metametadata);
                                if (isVisible)
                                {

                                    // One-to-one children are counted among the related components
                                    // found for the component, other children among its child
                                    // list.
                                    boolean isOneToOne = parent.isOneToOneRelation();

                                    String childComponentTypeName = getMetametadata().getComponentTypes()
                                            .get(childComponentType).getName().getSingular();
                                    long count = 0;

                                    if (isOneToOne)
                                    {
                                        count = relatedComponent.getRelatedComponentsFound().stream()
                                                .filter(c -> c.getTypeId().equals(childComponentType)).count();
                                    }
                                    else
                                    {
                                        count = relatedComponent.getChildrenList().stream()
                                                .filter(c -> c.getTypeId().equals(childComponentType)).count();
                                    }

                                    // Both bounds are inclusive. With min 1, max 2 and three
                                    // children of the type, only the maximum check fires (2 < 3);
                                    // with zero children, only the minimum check fires (1 > 0).
                                    if (min != null && min > count)
                                    {
                                        errors.add(new APEXLangSyntaxError(relatedComponent,
                                                "Minimum number of children of type \"" + childComponentTypeName
                                                        + "\" not reached.  Minimum " + min + ", found " + count + ".",
                                                ErrorType.MINIMUM_COMPONENTS_ERROR));
                                    }
                                    if (max != null && max < count)
                                    {
                                        errors.add(new APEXLangSyntaxError(relatedComponent,
                                                "Maximum number of children of type \"" + childComponentTypeName
                                                        + "\" exceeded.  Maximum " + max + ", found " + count + ".",
                                                ErrorType.MAXIMUM_COMPONENTS_ERROR));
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
     * Reports, without throwing, every required parameter that is visible under its depending-on
     * rule but absent from a component. It checks the properties of the component type first and
     * then the custom attributes of the component's plugin.
     */
    void checkRequiredAttributes(List<Component> componentParameters, List<APEXLangSyntaxError> errors)
    {
        for (Component component : componentParameters)
        {
            // Every component's type id is expected to be a key of the component types.
            ComponentType componentType = getMetametadata().getComponentTypes().get(component.getTypeId());
            for (Entry<String, ComponentProperty> entryProperty : componentType.getProperties().entrySet())
            {
                String propertyId = entryProperty.getKey();
                ComponentProperty componentProperty = entryProperty.getValue();
                // Property, property type and group are looked up before the required check
                // because they feed the error message; each is read from the metametadata by id.
                Property property = getMetametadata().getProperties().get(propertyId);
                PropertyType propertyType = getMetametadata().getPropertyTypes().get(property.getType());
                Group group = getMetametadata().getGroups().get(property.getGroupId());
                // The false flag marks this as a regular property; the plugin loop below passes
                // true for custom attributes.
                boolean isRequired = component.isPropertyRequired(propertyId, false, metametadata);

                if (componentProperty != null && isRequired
                        && APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component,
                                componentProperty.getDependingOn(), metametadata))
                {
                    ComponentParameter componentParameter = component.getParameters().get(entryProperty.getKey());
                    if (componentParameter == null)
                    {
                        // Missing core properties use the dedicated error type, which also carries
                        // the Property and its id. The error is placed at the start of the
                        // component's range.
                        APEXLangMissingRequiredPropertyError error = new APEXLangMissingRequiredPropertyError(
                                component.getLine(), component.getColumn(),
                                "Missing required parameter (" + entryProperty.getKey() + "): " + group.getName()
                                        + " - " + property.getName() + " (" + propertyType.getDataType() + ")",
                                component.getRange().getStart(), "", component.getRange().getStart(),
                                component.getRange().getEnd(), component.getFilename(),
                                ErrorType.MISSING_REQUIRED_PROPERTY, null, property, propertyId);
                        errors.add(error);
                    }
                }
            }
            // Check plugin attributes only if plugin is set
            if (component.getComponentPlugin() != null
                    && component.getComponentPlugin().getCustomAttributes(component) != null)
            {
                // Custom attributes are looked up by static id in the same parameter map as
                // regular properties.
                for (CustomAttribute customAttribute : component.getComponentPlugin().getCustomAttributes(component))
                {
                    boolean isVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component,
                            customAttribute.getComponentProperty().getDependingOn(), metametadata);
                    boolean isRequired = component.isPropertyRequired(customAttribute.getStaticId(), true, metametadata);
                    if (isVisible && isRequired)
                    {
                        ComponentParameter componentParameter = component.getParameters()
                                .get(customAttribute.getStaticId());
                        if (componentParameter == null)
                        {
                            // Plugin attribute errors are plain syntax errors with the same error
                            // type, and the message names the attribute's group and property name
                            // instead of an id.
                            errors.add(new APEXLangSyntaxError(component.getLine(), component.getColumn(),
                                    "Missing required parameter: " + customAttribute.getGroupName() + " - "
                                            + customAttribute.getPropertyName(),
                                    component.getRange().getStart(), "", component.getRange().getStart(),
                                    component.getRange().getEnd(), component.getFilename(),
                                    ErrorType.MISSING_REQUIRED_PROPERTY,
                                    null));
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies deployment values keyed as componentTypeId:propertyId to the parsed components.
     * Override failures become DEPLOYMENT_OVERRIDE_ERROR entries, while malformed keys, unknown
     * properties and disallowed overrides become warnings. All of them are reported at position 0
     * with an empty file name, since they do not come from source text.
     */
    private void injectDeploymentInfoOverrides(List<Component> parsedComponents,
            Map<String, DeploymentValue> deploymentInfo, List<APEXLangWarning> warnings,
            List<APEXLangSyntaxError> errors)
    {
        // A null or empty map leaves the components unchanged and adds no messages.
        if (deploymentInfo != null && !deploymentInfo.isEmpty())
        {
            for (Entry<String, DeploymentValue> entry : deploymentInfo.entrySet())
            {
                // A key with no colon or with more than one colon does not split into exactly two
                // parts and is reported as malformed; for example "a:b:c" gives three parts.
                String[] val = entry.getKey().split(":");
                if (val.length == 2)
                {
                    String componentTypeId = val[0];
                    String propertyId = val[1];
                    DeploymentValue deploymentValue = entry.getValue();

                    if (metametadata.getProperties().containsKey(propertyId))
                    {
                        Property property = metametadata.getProperties().get(propertyId);
                        // Every component is examined, but only those whose type id equals the
                        // key's type id and whose type has this property take part.
                        for (Component component : parsedComponents)
                        {
                            ComponentProperty componentProperty = (ComponentProperty) component.getComponentType()
                                    .getProperties().get(propertyId);
                            if (component.getTypeId().equals(componentTypeId) && componentProperty != null)
                            {
                                // Only properties whose deployment file setting is marked
                                // changeable may be overridden; any other match produces one
                                // warning per component.
                                if (componentProperty.getDeploymentFile() != null
                                        && componentProperty.getDeploymentFile().getIsChangable())
                                {
                                    // Is the property specified in another way in the file?
                                    ComponentParameter existingParam = component.getParameters().get(propertyId);
                                    PropertyType propertyType = getMetametadata().getPropertyTypes()
                                            .get(property.getType());
                                    // An existing parameter keeps its position and metadata and
                                    // only has its data swapped. Validation runs before setData,
                                    // so a value that fails validation leaves the old data in
                                    // place.
                                    if (existingParam != null)
                                    {
                                        try
                                        {
                                            // Creation and validation failures are caught
                                            // separately so that the message tells which step
                                            // failed.
                                            APEXLangDataType overrideData = deploymentValue.getValue(property,
                                                    propertyType, componentProperty);
                                            overrideData.validate(property, propertyType);
                                            existingParam.setData(overrideData);
                                        }
                                        catch (APEXLangValidationException validationException)
                                        {
                                            errors.add(new APEXLangSyntaxError(0, 0,
                                                    "Failed to validate deployment override update for property "
                                                            + property.getName() + ": "
                                                            + validationException.getMessage(),
                                                    0, "", 0, 0, "", ErrorType.DEPLOYMENT_OVERRIDE_ERROR, null));
                                        }
                                        catch (APEXLangException e)
                                        {
                                            errors.add(new APEXLangSyntaxError(0, 0,
                                                    "Failed to create data type for deployment override update for property "
                                                            + property.getName() + ": " + e.getMessage(),
                                                    0, "", 0, 0, "", ErrorType.DEPLOYMENT_OVERRIDE_ERROR, null));
                                        }
                                        // Leaves the component loop, so after the first component
                                        // that takes the override, whether it succeeded or not, no
                                        // later component of that type receives the value.
                                        break;
                                    }
                                    else
                                    {
                                        try
                                        {
                                            APEXLangDataType data = deploymentValue.getValue(property, propertyType,
                                                    componentProperty);
                                            data.validate(property, propertyType);
                                            // With no existing parameter, a new one with zero
                                            // positions is built from the validated deployment
                                            // value and added under the property id.
                                            ComponentParameter newParam = new ComponentParameter(component, data, 0, 0,
                                                    0, 0, 0, 0, false, false, property, false, false, componentProperty,
                                                    null);
                                            component.addParameter(propertyId, newParam);
                                        }
                                        catch (APEXLangValidationException validationException)
                                        {
                                            errors.add(new APEXLangSyntaxError(0, 0,
                                                    "Failed to validate deployment override for property "
                                                            + property.getName() + ": "
                                                            + validationException.getMessage(),
                                                    0, "", 0, 0, "", ErrorType.DEPLOYMENT_OVERRIDE_ERROR, null));
                                        }
                                        catch (APEXLangException e)
                                        {
                                            errors.add(new APEXLangSyntaxError(0, 0,
                                                    "Failed to create data type for deployment override for property "
                                                            + property.getName() + ": " + e.getMessage(),
                                                    0, "", 0, 0, "", ErrorType.DEPLOYMENT_OVERRIDE_ERROR, null));
                                        }
                                        // As in the branch above, each deployment key reaches at
                                        // most one component.
                                        break;
                                    }
                                }
                                else
                                {
                                    warnings.add(new APEXLangWarning(0, 0, "Deployment override for property "
                                            + property.getName() + " for component "
                                            + component.getName() + " is not allowed.", 0, "", 0, 0, "",
                                            WarningType.DEPLOYMENT_OVERRIDE_WARNING, null));
                                }
                            }
                        }
                    }
                    else
                    {
                        // An unknown property id is warned about once per key, and no component is
                        // touched.
                        warnings.add(new APEXLangWarning(0, 0, "Property does not exist with ID " + propertyId, 0, "",
                                0, 0, "", WarningType.DEPLOYMENT_OVERRIDE_WARNING, null));
                    }
                }
                else
                {
                    warnings.add(new APEXLangWarning(0, 0,
                            "Deployment info key in unexpected format: " + entry.getKey(), 0, "", 0, 0, "",
                            WarningType.DEPLOYMENT_OVERRIDE_WARNING, null));
                }
            }
        }
    }

    /**
     * Builds the compiler context for the given files, including a map of the compiled plugin components to their
     * children.
     * 
     * @param fileMap The file map.
     * 
     */
    public APEXLangCompilerContext getCompilerContext(Map<String, APEXAppFile> fileMap)
    {
        // The context gets its own map holding every entry of fileMap.
        APEXLangCompilerContext compilerContext = new APEXLangCompilerContext();
        compilerContext.getFileMap().putAll(fileMap);

        List<Component> parsedComponents = new ArrayList<>();
        List<APEXLangSyntaxError> errors = new ArrayList<>();

        // readFileMap is called first to populate the context from all files; the component and
        // error lists it fills here are local and are not returned by this method.
        readFileMap(fileMap, compilerContext, "", errors, parsedComponents, new ArrayList<>(), true);

        // The plugin folder is taken from the file path pattern of the plugin component type,
        // namely everything before the marker "#plugin_type#/#identifier2#". For example, a
        // pattern "shared/plugins/#plugin_type#/#identifier2#" gives the prefix "shared/plugins/".
        String pluginComponentTypeId = metametadata.getPlugins().getComponentTypeId();
        String pluginComponentTypeFilePath = metametadata.getComponentTypes().get(pluginComponentTypeId).getFilePath();
        int indexPluginTypeExternalId = pluginComponentTypeFilePath
                .indexOf("#plugin_type#/#identifier2#");
        // The marker must sit after at least one character. When it is missing or at index 0, the
        // prefix is empty, and since every string starts with the empty string, all files pass the
        // filter below.
        String pluginsFile = indexPluginTypeExternalId > 0
                ? pluginComponentTypeFilePath.substring(0, indexPluginTypeExternalId)
                : "";
        Map<String, APEXAppFile> pluginsFileMap = fileMap.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(pluginsFile))
                .collect(Collectors.toMap(Entry::getKey, Entry::getValue));

        // Add an empty application file.
        pluginsFileMap.put("application"
                + APEXLangCompilerUtils.getFileNameExtension(metametadata), new APEXAppFile(""));

        // Compile the plugin files with a fresh compiler context
        APEXLangCompilationResult plugins = compile(pluginsFileMap, new APEXLangCompilerContext());
        // The plugin compile adds an empty application file named "application" plus the
        // metametadata's extension, replacing any plugin-folder entry with that name. Its result
        // lists every component compiled from the plugin folder, both top-level and nested.
        List<Component> pluginComponent = plugins.getComponentsParameters();

        // Groups each compiled plugin component under its parent. A component without a parent
        // becomes a key itself, with an empty list if none of its children has been seen yet, so
        // every top-level plugin appears even when it has no children. A child seen before its
        // parent creates the parent's list early, and the later visit of the parent leaves that
        // list intact.
        Map<Component, List<Component>> pluginChildrenMap = new HashMap<>();
        for (Component currComponent : pluginComponent)
        {
            if (currComponent.getParent() != null)
            {
                if (pluginChildrenMap.get(currComponent.getParent()) == null)
                {
                    pluginChildrenMap.put(currComponent.getParent(), new ArrayList<>());
                }
                pluginChildrenMap.get(currComponent.getParent()).add(currComponent);
            }
            else
            {
                if (pluginChildrenMap.get(currComponent) == null)
                {
                    pluginChildrenMap.put(currComponent, new ArrayList<>());
                }
            }
        }
        compilerContext.setPluginChildrenMap(pluginChildrenMap);

        return compilerContext;
    }

    /**
     * Result holder of getAppCtxData; the fields stay as empty strings and page 0 when the
     * components do not provide values.
     */
    private static class AppCtxData
    {
        private String centralThemeAppId, centralThemeThemeId, currentThemeId;
        private Integer globalPage;

        public AppCtxData(String centralThemeAppId, String centralThemeThemeId, String currentThemeId,
                Integer globalPage)
        {
            this.centralThemeAppId = centralThemeAppId;
            this.centralThemeThemeId = centralThemeThemeId;
            this.currentThemeId = currentThemeId;
            this.globalPage = globalPage;
        }

        public String getCentralThemeThemeId()
        {
            return centralThemeThemeId;
        }

        public String getCentralThemeAppId()
        {
            return centralThemeAppId;
        }

        public String getCurrentThemeId()
        {
            return currentThemeId;
        }

        public Integer getGlobalPage()
        {
            return globalPage;
        }
    }

    /**
     * Finds a property's value among the pending parameters of the component's raw form, for the
     * case where no parsed ComponentParameter exists. The name comes from the component property
     * if it has one, else from the global property. With no raw component or no name, the result
     * is an empty string.
     */
    private String readPropertyFromRawComponent(String propertyId, Component component)
    {
        RawComponent rawComponent = component.getRawComponent();
        String valueToBeFound = null;
        // if there is not an appropriate data type, we may have it in pending data from raw component
        if (rawComponent != null)
        {
            ComponentProperty componentProperty = (ComponentProperty) component.getComponentType().getProperties()
                    .get(propertyId);
            Property property = metametadata.getProperties().get(propertyId);
            String propertyName = (componentProperty != null && componentProperty.getPropertyName() != null)
                    ? componentProperty.getPropertyName()
                    : (property != null ? property.getName() : null);
            if (propertyName != null)
            {
                String componentGroupName = (componentProperty != null) ? componentProperty.getGroupName() : null;
                // Lookups run from the most to the least specific group: the component property's
                // group name, then no group when the property is in the component type's default
                // group, then the property's own group name, and finally no group at all; the
                // first hit wins.
                RawParameter rawParameter = rawComponent.findPendingParameter(componentGroupName,
                        propertyName);
                if (rawParameter == null && componentProperty != null && componentProperty.getGroupId() != null &&
                        componentProperty.getGroupId().equals(component.getComponentType().getDefaultGroupId()))
                {
                    rawParameter = rawComponent.findPendingParameter(null, propertyName);
                }
                if (rawParameter == null && property != null && property.getGroupName() != null)
                {
                    rawParameter = rawComponent.findPendingParameter(property.getGroupName(), propertyName);
                }
                if (rawParameter == null)
                {
                    rawParameter = rawComponent.findPendingParameter(null, propertyName);
                }
                if (rawParameter != null)
                {
                    valueToBeFound = rawParameter.getValue();
                }
            }
        }

        // One leading @ is stripped, so a raw value "@/app/theme" is returned as "/app/theme".
        if (valueToBeFound != null && valueToBeFound.startsWith("@"))
        {
            valueToBeFound = valueToBeFound.substring(1);
        }

        return (valueToBeFound != null) ? valueToBeFound : "";
    }

    /**
     * Scans the parsed components twice. The first scan finds the component holding the current
     * theme and the global page. The second finds the theme component matching that current theme
     * and reads its subscription, so it depends on the currentThemeId found by the first.
     */
    private AppCtxData getAppCtxData(List<Component> componentsParameters)
    {

        String centralThemeAppId = "";
        String centralThemeThemeId = "";
        String currentThemeId = "";
        Integer globalPage = 0;

        String currThemeProp = metametadata.getMapping().getTheme().getCurrent().getPropertyId();
        String globalPageProp = metametadata.getMapping().getPage().getGlobalPageId()
                .getPropertyId();
        String currentThemeComponentTypeId = metametadata.getMapping().getTheme().getCurrent()
                .getComponentTypeId();

        // Only the first component of the current theme type is read; the break at the end of the
        // loop body skips any later one.
        for (Component c : componentsParameters)
        {
            if (!c.getTypeId().equals(currentThemeComponentTypeId))
            {
                continue;
            }

            Map<String, ComponentParameter> params = c.getParameters();

            // Read current theme
            ComponentParameter currentThemeCP = params.get(currThemeProp);
            ComponentParameter globalPageCP = params.get(globalPageProp);
            if (currentThemeCP != null)
            {
                // A leading @ is dropped here just as readPropertyFromRawComponent drops it for
                // raw values, so both sources give the same form.
                currentThemeId = currentThemeCP.getValue();
                if (currentThemeId.startsWith("@"))
                {
                    currentThemeId = currentThemeId.substring(1);
                }
            }
            else
            {
                currentThemeId = readPropertyFromRawComponent(currThemeProp, c);
            }

            if (globalPageCP != null)
            {
                // Read global page value
                APEXLangIntegerDataType data = (APEXLangIntegerDataType) globalPageCP.getData();
                // The global page parameter is cast to the integer data type and narrowed to int,
                // so that property is expected to hold integer data.
                globalPage = data.getNumber().intValue();
            }
            break;
        }

        // Get central theme data
        String themeComponentTypeId = metametadata.getMapping().getTheme().getSubscribedFrom()
                .getComponentTypeId();
        String subscribedFromPropertId = metametadata.getMapping().getTheme().getSubscribedFrom()
                .getPropertyId();

        for (Component component : componentsParameters)
        {
            if (component.getTypeId().equals(themeComponentTypeId))
            {
                String externalIdentifier = component.getExternalIdentifier();
                // The current theme id is turned into the same string reference form as external
                // identifiers so the two can be compared with equals. A theme component with no
                // external identifier never matches.
                String currentThemeIdExternalReference = component.getComponentType()
                        .buildStringReference(currentThemeId, metametadata);
                if (externalIdentifier != null && externalIdentifier.equals(currentThemeIdExternalReference))
                {
                    // Read the current theme subscription.
                    ComponentParameter subscription = component.getParameters().get(subscribedFromPropertId);
                    if (subscription != null)
                    {
                        // The reference data type supplies the application id itself, while the
                        // theme id is taken from the parameter value.
                        if (subscription != null && subscription.getData() instanceof APEXLangReferenceDataType)
                        {
                            centralThemeAppId = ((APEXLangReferenceDataType) subscription.getData()).getRefAppId();
                            centralThemeThemeId = subscription.getValue();
                        }
                        else if (subscription != null && subscription.getData() instanceof APEXLangStringDataType)
                        {
                            // The reference may still be a plain string that points to a published theme.
                            String ref = subscription.getValue();
                            String refAppId = "";

                            // For example, in "@/abc/xyz" the second slash is at index 5, so
                            // refAppId is "abc" and the theme id starts at index 3 + 3 = 6, giving
                            // "xyz".
                            if (ref.startsWith("@/"))
                            {
                                int secondSlash = ref.indexOf("/", 2);
                                if (secondSlash > 0)
                                {
                                    refAppId = ref.substring(2, secondSlash);
                                }
                                // The application id is accepted only when it is not all digits
                                // and is a key of centralThemes; otherwise both central theme
                                // values stay empty.
                                if (centralThemes.containsKey(refAppId) && !refAppId.matches("\\d+"))
                                {
                                    centralThemeAppId = refAppId;
                                    centralThemeThemeId = ref.substring(3 + refAppId.length());
                                }
                            }
                        }
                    }
                    else// Read a reference such as @/<app>/<theme> from the raw value
                    {
                        // The raw value comes back without its leading @, so "@/app/theme" arrives
                        // as "/app/theme" and splits into "", "app" and "theme". Exactly three
                        // parts are required, and the first is ignored.
                        String ref = readPropertyFromRawComponent(subscribedFromPropertId, component);
                        if (!ref.equals(""))
                        {
                            String[] chunks = ref.split("/");
                            if (chunks.length == 3)
                            {
                                centralThemeAppId = chunks[1];
                                centralThemeThemeId = chunks[2];
                            }
                        }
                    }
                    // Stops after the first theme component whose identifier matches, whether or
                    // not a subscription was found.
                    break;
                }
            }
        }

        return new AppCtxData(centralThemeAppId, centralThemeThemeId, currentThemeId, globalPage);
    }

}
