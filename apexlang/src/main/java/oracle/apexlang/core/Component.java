/*
 * Holds one parsed APEXLang component: its parameters keyed by id, its source position, its links
 * to parent, children and related components, and its ComponentType metadata. generatePlSQLCode
 * places the compiled parameter list into the type's API expression, fills bind variable
 * references from this component and up to three ancestors, and writes null for numbered
 * references of absent ancestors using the genealogy list of ancestor types. Other methods derive
 * identifiers and uniqueness keys from the type's uniqueness rules, collect features along
 * one-to-one type parents, and decide whether a property is required.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;

/**
 * Component class that represents a Component on APEXLang
 */
public class Component implements Comparable<Component>{

    /**
     * Keyed by parameter id; as a HashMap it keeps no insertion order, so the generated parameter
     * list follows hash order, not source order.
     */
    private Map<String, ComponentParameter> componentParameters;
    private List<ComponentGroup> componentGroups;
    private String typeId;
    private ComponentType componentType;
    private String parentId;
    private Range range;
    private int line;
    private int column;
    private String filename;
    private Component parent;
    /**
     * Component does not override equals or hashCode, so this set removes only repeated adds of
     * the same instance.
     */
    private Set<Component> children;

    //the plugin registered on APEXLang
    private ComponentPlugin componentPlugin;

    private Map<String, ComponentRelation> possibleComponentRelations;
    /**
     * Live map returned by getRelatedComponentsFoundMap; getRelatedRootComponent looks entries up
     * by a child's typeId.
     */
    private Map<String,Component> relatedComponentsFound;
    private APEXAppFile externalFileHexContent;
    private String externalFilePath;
    private RawComponent rawComponent;
    /**
     * Ancestor types nearest first: index 0 is the parent type, 1 the grandparent, 2 the
     * great-grandparent; generatePlSQLCode reads these when actual ancestor components are absent
     * and calls size() on it then, so it must not be null.
     */
    private List<ComponentType> genealogy;

    /**
     * Constructor for a component read from a raw component.
     * @param genealogy Used to store the genealogy path from the components parent -> grandparent ->... -> root.
     *                  Used to have all the parents attributes, so that they can be used as bind variables. Example: :p386_user_name
     */
    public Component(String typeId, ComponentType componentType, String parentId, RawComponent rawComponent, Component parent, Map<String, ComponentRelation> possibleComponentRelations, List<ComponentType> genealogy) {
        this.typeId = typeId;
        this.componentParameters = new HashMap<>();
        this.parentId = parentId;
        this.rawComponent = rawComponent;
        this.range = new Range(rawComponent.getRangeStart(), rawComponent.getRangeEnd());
        this.line=rawComponent.getLine();
        this.column=rawComponent.getColumn();
        this.filename=rawComponent.getFilename();
        this.componentGroups=rawComponent.getComponentGroups();
        this.parent=parent;
        this.possibleComponentRelations = possibleComponentRelations;
        this.relatedComponentsFound = new HashMap<>();
        this.componentType = componentType;
        this.children = new HashSet<>();
        this.genealogy = genealogy;
    }

    /**
     * Constructor for a component given by explicit position data.
     * @param genealogy Used to store the genealogy path from the components parent -> grandparent ->... -> root.
     *                  Used to have all the parents attributes, so that they can be used as bind variables. Example: :p386_user_name
     */
    public Component(String typeId, ComponentType componentType, String parentId, Integer start, Integer stop, int line, int column, String filename, Component parent, List<ComponentGroup> componentGroups, Map<String, ComponentRelation> possibleComponentRelations, List<ComponentType> genealogy) {
        this.typeId = typeId;
        this.componentParameters = new HashMap<>();
        this.parentId = parentId;
        this.range = new Range(start, stop);
        this.line=line;
        this.column=column;
        this.filename=filename;
        this.parent=parent;
        this.componentGroups=componentGroups;
        this.possibleComponentRelations = possibleComponentRelations;
        this.relatedComponentsFound = new HashMap<>();
        this.componentType=componentType;
        this.children = new HashSet<>();
        this.genealogy = genealogy;
    }

    /**
     * Builds a component anchored on relatedComponent: it copies that component's range, line,
     * column and filename so messages point at it, and makes it the parent; no raw component is
     * set, so getRawComponent returns null.
     */
    public Component(String typeId, ComponentType componentType, String parentId, Component relatedComponent, List<ComponentGroup> componentGroups, Map<String, ComponentRelation> possibleComponentRelations, List<ComponentType> genealogy) {
        this.typeId = typeId;
        this.componentParameters = new HashMap<>();
        this.parentId = parentId;
        this.range = new Range(relatedComponent.getRange().getStart(), relatedComponent.getRange().getEnd());
        this.line=relatedComponent.getLine();
        this.column=relatedComponent.getColumn();
        this.filename=relatedComponent.getFilename();
        this.parent=relatedComponent;
        this.componentGroups=componentGroups;
        this.possibleComponentRelations = possibleComponentRelations;
        this.relatedComponentsFound = new HashMap<>();
        this.componentType=componentType;
        this.children = new HashSet<>();
        this.genealogy = genealogy;
    }

    public RawComponent getRawComponent() {
        return rawComponent;
    }

    public List<Component> getRelatedComponentsFound() {
        // Returns an unmodifiable snapshot of the map values in the map's unspecified order; later
        // changes to the map are not reflected in it.
        return relatedComponentsFound.values().stream().collect(Collectors.toUnmodifiableList());
    }

    /**
     * Returns the live map, so puts through it change what getRelatedComponentsFound and
     * getAllRelatedComponents see.
     */
    public Map<String,Component> getRelatedComponentsFoundMap() {
        return relatedComponentsFound;
    }

    public Map<String, ComponentRelation> getPossibleComponentRelations() {
        return possibleComponentRelations;
    }

    public ComponentType getComponentType(){
        return componentType;
    }

    public String getName(){
        return componentType.getName().getSingular();
    }

    /**
     * Set the component plugin of this component type.
     * The component plugin can be become null in case the component does not have a plugin property defined
     */
    public void setComponentPlugin(ComponentPlugin componentPlugin){
        this.componentPlugin=componentPlugin;
    }

    public ComponentPlugin getComponentPlugin() {
        return componentPlugin;
    }

    /**
     * The plugin name is the value that the plugin property has on the APEXLang file, mapped with the typeId of the plugin property
     * @return plugin name, if the plugin has one as defined on the APEXLang file.
     */
    public String getPluginName() {
        String pluginName=null;
        // Returns null when the type declares no plugin or when no parameter is stored under the
        // plugin's property id; otherwise the stored value of that parameter.
        String pluginPropertyId = this.componentType.getPlugin() != null ? this.componentType.getPlugin().getPropertyId() : null;
        if (pluginPropertyId!=null){
            return this.componentParameters.get(pluginPropertyId) != null ? this.componentParameters.get(pluginPropertyId).getValue() : null;
        }
        return pluginName;
    }

    public void addChildren(Component component) {
        this.children.add(component);
    }

    public List<Component> getChildrenList() {
        // Copies the set into a new list, so callers can change the list without touching this
        // component; order follows the HashSet and is unspecified.
        return new ArrayList<>(this.children);
    }

    public void addParameter(String parameterId, ComponentParameter componentParameter) {
        // A second parameter with the same id replaces the first.
        this.componentParameters.put(parameterId, componentParameter);
    }


    public int getColumn() {return column; }

    /**
     * @deprecated use getIdentifierPropertyId
     */
    @Deprecated
    public String getExternalIdentifierPropertyId(){
        return this.componentType.getIdentifierPropertyId();
    }


    public String getIdentifierPropertyId(){
        return this.componentType.getIdentifierPropertyId();
    }

    /**
     * Description: Component identifier combining all the properties with reference_constraint = true as defined on the component type metadata
     * This is a human readable value rather than the plsql code. The human readable value does not escape unicode characters. Rather keep the same value as provided in the DSL
     */
    public String getExternalIdentifier(){
        // Uses only the first uniqueness rule whose referenceConstraint is true and joins the
        // values of its present parameters with "/"; absent parameters are skipped. Returns null
        // when the type has no rules, no such rule, or a rule property missing from the type
        // metadata, and an empty string when every listed parameter is absent. Example: values
        // "Home" and "home", the second case-insensitive, give "Home/HOME".
        if (this.componentType.getCheckUniqueness()==null) {
            return null;
        }

        for (ComponentType.CheckUniqueness checkUniqueness : this.componentType.getCheckUniqueness()){
            if (checkUniqueness.getReferenceConstraint()!=null && checkUniqueness.getReferenceConstraint()) {
                List<String> propertyList = new ArrayList<>();

                for (ComponentType.PropertyUniqueness propertyUniqueness : checkUniqueness.getProperties()) {
                    String propertyId = propertyUniqueness.getPropertyId();
                    ComponentType.ComponentProperty componentProperty = this.getComponentType().getProperties().get(propertyId);

                    // return null if the component type metadata cannot be found
                    if (componentProperty == null) {
                        return null;
                    }
                    ComponentParameter componentParameter = this.componentParameters.get(propertyUniqueness.getPropertyId());
                    // A rule that leaves caseSensitive unset counts as case-sensitive; only an
                    // explicit false uppercases, with Locale.ROOT, so the result does not depend
                    // on the default locale.
                    boolean caseSensitive = !Boolean.FALSE.equals(propertyUniqueness.getCaseSensitive());
                    if (componentParameter != null) {
                        String propertyValue = componentParameter != null ? 
                            ( caseSensitive ? 
                                componentParameter.getData().toString() : 
                                componentParameter.getData().toString().toUpperCase(Locale.ROOT) 
                            ) : 
                            "null";
                        propertyList.add(propertyValue);
                    }
                }
                return String.join("/", propertyList);
            }
        }
        return null;
    }

    public String getExternalIdentifierPLSQL(){
        String externalIdentifier = this.getExternalIdentifier();
        // Returns an empty string for a null or empty identifier, so callers get no literal at all
        // in that case.
        if (externalIdentifier != null && !"".equals(externalIdentifier)){
            String scopeSuffix =  "";
            // For this one type id, the value of parameter 2207, when present, is appended after a
            // "$" before quoting.
            if ( "1115".equals(typeId) ) {
                ComponentParameter scope = componentParameters.get("2207");
                if (scope!=null) {
                    scopeSuffix = "$" + scope.getValue();
                }
            }
            externalIdentifier = externalIdentifier + scopeSuffix;
            // Quotes are doubled before wrapping so an embedded quote cannot end the literal: a'b
            // becomes 'a''b', which is then passed through escapeUnicode.
            externalIdentifier  = APEXLangCompilerUtils.escapeUnicode("'"+externalIdentifier.replaceAll("'","''")+"'");
            return externalIdentifier;
        }
        return "";
    }


    public String getFilename() {
        return filename;
    }

    public int getLine() {
        return line;
    }

    public Map<String, ComponentParameter> getParameters() {
        return componentParameters;
    }

    public List<ComponentGroup> getComponentGroups() {
        return componentGroups;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getExpression(){
        ComponentType.Api api = componentType.getApi();
        return api == null ? null : api.getExpression();
    }

    public Integer getInsertOrder(){
        return componentType.getInsertOrder();
    }

    public void setParent(Component parent){
        this.parent=parent;
    }

    public Component getParent(){
        return parent;
    }

    public String getParentId() {
        return parentId;
    }

    public Range getRange() {
        return range;
    }

    public String getParentExternalIdentifier(){
        // Yields an empty string with no parent, but can still yield null when the parent has no
        // identifier.
        return (parent!=null)?parent.getExternalIdentifier():"";
    }

    public String getParentExternalIdentifierPLSQL(){
        return (parent!=null)?parent.getExternalIdentifierPLSQL():"";
    }
    public void setExternalFileHexContent(APEXAppFile externalFileHexContent){
        this.externalFileHexContent=externalFileHexContent;
    }
    public String getExternalFileHexContent(){
        // Null when no file was attached; otherwise the hex content held by the attached
        // APEXAppFile.
        return externalFileHexContent==null?null:externalFileHexContent.getContentHex();
    }
    public boolean hasExternalFileHexContent(){
        return this.externalFileHexContent!=null;
    }
    public String getExternalFilePath(){
        return externalFilePath;
    }

    public void setExternalFilePath(String externalFilePath){
        this.externalFilePath = externalFilePath;
    }

    /**
     * Return the list of variable that can be generated as bind variables for a component
     */
    public Map<String, String> readBindVariables(){
        // Maps each bind variable name of the type to a PL/SQL literal: the parameter's identifier
        // value quoted with doubled quotes and passed through escapeUnicode, or the bare text null
        // when the parameter is absent. The map is empty when the type declares none, and a
        // repeated name keeps the last value.
        Map<String, String> bindVariablesValuesMap = new HashMap<>();
        if (this.getComponentType().getBindVariables() != null ) {
            //build all bind variable values
            for (ComponentType.BindVariable bindVariable : this.getComponentType().getBindVariables()) {
                ComponentParameter param = this.getParameters().get(bindVariable.getPropertyId());
                String value = param != null ? APEXLangCompilerUtils.escapeUnicode("'"+param.generateIdentifierValue().replaceAll("'","''")+"'") : "null";
                bindVariablesValuesMap.put(bindVariable.getName(), value);
            }
        }
        return bindVariablesValuesMap;
    }

    public String generatePlSQLCode(String currentThemeId) {
        String plsql = "";
        // A component with no parameters yields the PL/SQL null statement instead of its API
        // expression.
        if (this.getParameters().size()==0){
            return "null;\n";
        }
        // Concatenating with "" turns a missing expression into the text "null" rather than a null
        // reference, so the replacements below never see null.
        String expressionResult = "" + this.getExpression();
        List<String> parametersResult = new ArrayList<>();
        // Parameters are walked twice so every non-plugin parameter comes before every plugin
        // parameter in the call.
        Iterator<String> parameterKeys = this.getParameters().keySet().iterator();

        //A. Compile all non plugin parameters
        while (parameterKeys.hasNext()) {
            String currentParameterKey = parameterKeys.next();
            ComponentParameter currentParameter = this.getParameters().get(currentParameterKey);
            if (currentParameter.isPluginParameter()){
                continue;
            }
            String paramPLSQL = currentParameter.generatePlSQLCode();
            // Parameters that compile to empty text are dropped so the joined list gets no empty
            // entries.
            if (paramPLSQL.length() > 0) {
                parametersResult.add(paramPLSQL);
            }
        }

        //B. Compile all plugin parameters
        parameterKeys = this.getParameters().keySet().iterator();
        List<String> pluginParametersResult = new ArrayList<>();
        while (parameterKeys.hasNext()) {
            String currentParameterKey = parameterKeys.next();
            ComponentParameter currentParameter = this.getParameters().get(currentParameterKey);
            if (!currentParameter.isPluginParameter()){
                continue;
            }
            String paramPLSQL = currentParameter.generatePlSQLCode();
            if (paramPLSQL.length() > 0) {
                pluginParametersResult.add(paramPLSQL);
            }
        }
        // Each entry goes on its own line: entries "a=>1" and "b=>2" give "\na=>1, \nb=>2".
        String parameters = "\n" + String.join(", \n", parametersResult);
        if (pluginParametersResult.size()>0){
            String pre = "";
            String post = "";
            // Only the plugin block is wrapped by the plugin's pre and post text; with no plugin
            // or no API expression both stay empty.
            if (this.componentPlugin != null && this.componentPlugin.getApiExpression()!=null){
                pre = (this.componentPlugin.getApiExpression().getPre()!=null)?this.componentPlugin.getApiExpression().getPre():"";
                post = (this.componentPlugin.getApiExpression().getPost()!=null)?this.componentPlugin.getApiExpression().getPost():"";
            }
            // The separator is added only when both groups have entries, so neither end gets a
            // dangling comma.
            if (parametersResult.size()>0){
                parameters+= ", \n";
            }
            parameters+= pre +String.join(", \n", pluginParametersResult)+post;
        }
        expressionResult = Transpiler.replaceAllSafely(expressionResult, Transpiler.PLSQL_PLACEHOLDER_PARAMETERS,parameters);

         // Transform within expressionResult all the bind variables references (:Id) to their values e.g :my_variable => '42'
        if (expressionResult != null && !"".equals(expressionResult) && this.componentType.getBindVariables() != null ) {
            //build all bind variable values
            for (Map.Entry<String, String> bindVaribleEntry : this.readBindVariables().entrySet()) {
                expressionResult = Transpiler.replaceAllSafely(expressionResult, ":"+bindVaribleEntry.getKey(), bindVaribleEntry.getValue());
            }
        }

        // Walks up at most three levels; each level's bind variables use their own prefix, so
        // ":parent_id", ":grandparent_id" and ":great_grandparent_id" are filled from different
        // components and do not overlap, since each prefix follows the colon directly.
        Component parent = this.getParent();
        Component grandParent =null;
        Component greatGrandParent =null;
        if (parent!=null){
            Map<String,String> parentBindVariables = parent.readBindVariables();
            for (Map.Entry<String, String> bindVaribleEntry : parentBindVariables.entrySet()) {
                expressionResult = Transpiler.replaceAllSafely(expressionResult, ":parent_"+bindVaribleEntry.getKey(), bindVaribleEntry.getValue());
            }
            grandParent = parent.getParent();
            if (grandParent!=null){
                Map<String,String> grandParentBindVariables = grandParent.readBindVariables();
                for (Map.Entry<String, String> bindVaribleEntry : grandParentBindVariables.entrySet()) {
                    expressionResult = Transpiler.replaceAllSafely(expressionResult, ":grandparent_"+bindVaribleEntry.getKey(), bindVaribleEntry.getValue());
                }
                greatGrandParent = grandParent.getParent();
                if (greatGrandParent!=null){
                    Map<String,String> greatGrandParentBindVariables = greatGrandParent.readBindVariables();
                    for (Map.Entry<String, String> bindVaribleEntry : greatGrandParentBindVariables.entrySet()) {
                        expressionResult = Transpiler.replaceAllSafely(expressionResult, ":great_grandparent_"+bindVaribleEntry.getKey(), bindVaribleEntry.getValue());
                    }
                }
            }
        }

        // Missing ancestors: their numbered bind variables become null
        if (greatGrandParent==null) {
            ComponentType greatGrandParentCompType = null;
            // The size checks keep a short genealogy list from throwing; when the list lacks that
            // level, its numbered references stay in place.
            if (this.genealogy.size() > 2) {
                greatGrandParentCompType = this.genealogy.get(2);
            }
            if (greatGrandParentCompType!=null) {
                for (int i = 1; i <= greatGrandParentCompType.getReferenceNumberOfProperties(); i++) {
                    expressionResult = Transpiler.replaceAllSafely(expressionResult, ":great_grandparent_" + i, "null");
                }
            }
        }

        if (grandParent==null) {
            ComponentType grandParentCompType = null;
            if (this.genealogy.size() > 1) {
                grandParentCompType = this.genealogy.get(1);
            }
            if (grandParentCompType != null) {
                for (int i = 1; i <= grandParentCompType.getReferenceNumberOfProperties(); i++) {
                    expressionResult = Transpiler.replaceAllSafely(expressionResult, ":grandparent_" + i, "null");
                }
            }
         }

        if (parent==null) {
            ComponentType parentCompType = null;
            if (this.genealogy.size() > 0) {
                parentCompType = this.genealogy.get(0);
            }
            if (parentCompType != null) {
                for (int i = 1; i <= parentCompType.getReferenceNumberOfProperties(); i++) {
                    expressionResult = Transpiler.replaceAllSafely(expressionResult, ":parent_" + i, "null");
                }
            }
        }

        plsql+=String.format("%s\n\n", expressionResult);

        // With a null theme id the theme placeholder is left untouched; otherwise it becomes the
        // quoted id, so 42 gives '42'.
        if (currentThemeId!=null){
            if (plsql.indexOf(Transpiler.PLSQL_PLACEHOLDER_CURRENT_THEME_ID)>=0){
                plsql = Transpiler.replaceAllSafely(plsql, Transpiler.PLSQL_PLACEHOLDER_CURRENT_THEME_ID,  "'" + currentThemeId + "'");
            }
        }

        return plsql;
    }

    @Override
    public int compareTo(Component other) {
        // Orders by the type's insert order, so components of the same type compare equal; both
        // insert orders are unboxed and must not be null.
        return Integer.compare(getInsertOrder(), other.getInsertOrder());
    }

    /**
     * This method return the list of all the component arrised from this component that has a relation established.
     * List has a recursive behavior.
     */
    public List<Component> getAllRelatedComponents(){
        // First climbs to the topmost component reachable through related-component links, then
        // lists that root and everything reachable below it in depth-first preorder, so the result
        // includes this component and starts with the root.
        List<Component> related = new ArrayList<>();
        buildRelatedComponentTree( this.getRelatedRootComponent(this), related);
        return related;
    }

    /**
     * Recursively return the first parent that has a related component that matches the component typeId on the parameter
     */
    private Component getRelatedRootComponent(Component component){
        // Climbs while the parent has an entry under the current component's typeId; only the key
        // is checked, not which component it maps to. A null argument is returned as is.
        if (component!=null) {
            Component parent = component.getParent();
            if (parent != null && parent.getRelatedComponentsFoundMap().get(component.getTypeId()) != null) {
                return getRelatedRootComponent(parent);
            }
        }
        return component;
    }

    /**
     * Recursive append itself and its children  to the allComponents list
     */
    private void buildRelatedComponentTree(Component component, List<Component> allComponents){
        // Adds the component before recursing, so each component precedes the components related
        // to it.
        allComponents.add(component);
        component.getRelatedComponentsFound().forEach(
            (c) -> {
                buildRelatedComponentTree(c,allComponents);
            }
        );
    }

    /**
     * Goes up in the component type recursively to find all the features that was set up on conditional constraint
     */
    public Set<String> getFeatures(Metametadata metametadata){
        // Every feature condition, including those of ancestor types, is tested against this
        // component. The climb follows a type's parent only when that relation is one-to-one,
        // looking the parent type up by id in the metametadata; plugin features are added last,
        // and duplicates collapse in the set.
        Set<String> allFeatures = new HashSet<>();
        ComponentType currComponentType = this.componentType;
        while (currComponentType!=null){
            if (currComponentType.getFeatures() != null) {
                for (ComponentType.Feature conditional : currComponentType.getFeatures()) {
                    if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(this, conditional.getCondition(), metametadata)) {
                        allFeatures.add(conditional.getName());
                    }
                }
            }
            if (currComponentType.getParent()!=null && currComponentType.getParent().isOneToOneRelation()) {
                currComponentType = metametadata.getComponentTypes().get(currComponentType.getParent().getComponentTypeId());
            }else{
                currComponentType = null;
            }

        }
        if(this.componentPlugin != null){
            allFeatures.addAll(this.componentPlugin.getFeatures(metametadata));
        }
        return allFeatures;
    }

    public boolean isPropertyRequired(String propertyId, boolean customAttribute, Metametadata metametadata){

        // For a custom attribute the plugin's attributes are searched by static id and the first
        // match is used, so the component plugin must be set; otherwise the property comes from
        // the type metadata. isRequired may be a plain Boolean or a depending-on rule evaluated
        // against this component; an unknown property or any other kind of value gives false.
        boolean isRequired=false;
        ComponentType.ComponentProperty componentProperty=null;
        if(customAttribute){
            for(ComponentPlugin.CustomAttribute customAttributeLocal:getComponentPlugin().getCustomAttributes(this)){
                if(customAttributeLocal.getStaticId().equals(propertyId)){
                    componentProperty=customAttributeLocal.getComponentProperty();
                    break;
                }
            }
        }else{
            componentProperty=this.componentType.getProperties().get(propertyId);
        }
        //required is not conditional
        if ( componentProperty !=null && componentProperty.getIsRequired() instanceof Boolean ){
            isRequired = (Boolean) componentProperty.getIsRequired();
        }
        // required is a depend on rule
        else if( componentProperty != null && componentProperty.getIsRequired() instanceof ComponentType.DependingOn){
            isRequired = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(this, (ComponentType.DependingOn) componentProperty.getIsRequired(), metametadata);
        }
        return isRequired;
    }

    public List<String> createUniqueKey(ComponentType.CheckUniqueness checkUniqueness, Metametadata metametadata){
        // Builds "group.property: value" entries for the rule's properties, skipping properties
        // without metadata or hidden by their depending-on rule. An absent parameter is skipped
        // only when ignoreNull is true; otherwise it appears as the text null. Returns null when
        // nothing was added, else an immutable copy.
        List<String> propertyList = new ArrayList<>();

        for(ComponentType.PropertyUniqueness propertyUniqueness : checkUniqueness.getProperties() ){
            String propertyId = propertyUniqueness.getPropertyId();
            ComponentType.ComponentProperty componentProperty = this.getComponentType().getProperties().get(propertyId);
            // if property Metadata is not found, or property depending on rule set to false, continue to next property
            if (componentProperty == null || !APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule( this, componentProperty.getDependingOn(),metametadata ) ) {
                continue;
            }

            ComponentParameter componentParameter = this.componentParameters.get(propertyUniqueness.getPropertyId());
            //If componentParameter is not present
            if (componentParameter == null && Boolean.TRUE.equals(propertyUniqueness.getIgnoreNull())){
                //Jump over the property
                continue;
            }
            boolean caseSensitive = !Boolean.FALSE.equals(propertyUniqueness.getCaseSensitive());
            // Unlike getExternalIdentifier, this reads getValue rather than getData().toString().
            String propertyValue = componentParameter != null ? 
            (caseSensitive ? 
                componentParameter.getValue() : 
                componentParameter.getValue().toUpperCase(Locale.ROOT) 
            ) : 
            "null";

            //nice looking value
            String value =  componentProperty.getGroupName() + "." + componentProperty.getPropertyName() + ": " + propertyValue;

            propertyList.add(value);
        }
        return propertyList.isEmpty() ? null : List.copyOf(propertyList);
    }
}
