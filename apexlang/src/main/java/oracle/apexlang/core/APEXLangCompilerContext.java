/*
 * Shared state for one compilation: loaded files, raw components, theme and page settings, the
 * final result, and lookup tables for resolving references between components. addComponent fills
 * two of these tables: a workspace-wide one keyed by component type id and external id, and a
 * per-scope one keyed by an owning component, then type id, then name. The two getComponentsFrom
 * methods read them back and return an empty map when nothing is registered.
 */
package oracle.apexlang.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.metametadata.Metametadata;

public class APEXLangCompilerContext {

  private Map<String, Map<String, Map<String, Set<Component>>>> referencablesMap;
  private String currentTheme;
  private Integer globalPage;
  private String centralThemeAppId;
  private String centralThemeThemeId;
  private Map<Component, List<Component>> pluginChildrenMap = new HashMap<>();
  private final Map<String, APEXAppFile> fileMap = new HashMap<>();
  private final Map<String, Collection<RawComponent>> rawComponents = new HashMap<>();
  private APEXLangCompilationResult compilationResult;
  /**
   * Component type id -> external id -> component, for types scoped to the workspace or instance;
   * a later component with the same id replaces the earlier one.
   */
  private Map<String, Map<String, Component>> workspaceReferencesMap;
  /**
   * Owning component -> component type id -> lookup key -> component, where keys are plain
   * external ids or parent-prefixed paths built in addComponent.
   */
  private Map<Component, Map<String, Map<String, Component>>> componentScopeReferencesMap;

  public APEXLangCompilerContext() {
    this.referencablesMap = new HashMap<>();
    this.workspaceReferencesMap = new HashMap<>();
    this.componentScopeReferencesMap = new HashMap<>();
  }

  public Map<String, Map<String, Map<String, Set<Component>>>> getReferencablesMap() {
    return referencablesMap;
  }

  public void setPluginChildrenMap( Map<Component, List<Component>> pluginChildrenMap ) {
    this.pluginChildrenMap = pluginChildrenMap;
  }

  public Map<Component, List<Component>> getPluginChildrenMap() {
    return this.pluginChildrenMap;
  }

  public void setCurrentTheme( String theme ) {
    this.currentTheme = theme;
  }

  public String getCurrentTheme() {
    return this.currentTheme;
  }

  public void setGlobalPage( Integer globalPage ) {
    this.globalPage = globalPage;
  }

  public Integer getGlobalPage() {
    return globalPage;
  }

  public void setCentralThemeAppId( String centralThemeAppId ) {
    this.centralThemeAppId = centralThemeAppId;
  }

  public String getCentralThemeAppId() {
    return this.centralThemeAppId;
  }

  public String getCentralThemeThemeId() {
    return centralThemeThemeId;
  }

  public void setCentralThemeThemeId( String centralThemeThemeId ) {
    this.centralThemeThemeId = centralThemeThemeId;
  }

  public void setCompilationResult( APEXLangCompilationResult compilationResult ) {
    this.compilationResult = compilationResult;
  }

  public APEXLangCompilationResult getCompilationResult() {
    return compilationResult;
  }

  public Map<String, APEXAppFile> getFileMap() {
    return fileMap;
  }

  public Map<String, Collection<RawComponent>> getRawComponents() {
    return rawComponents;
  }

  public void addComponent( Component component, Metametadata metametadata ) {

    // Starts from the component type's own scope type id; the switch and the uniqueness mapping
    // below may replace it.
    String externalIdComponentTypeIdScope = component.getComponentType().getExternalIdComponentTypeIdScope();

    if ( component.getComponentType().getExternalIdScope() != null ) {


      switch ( component.getComponentType().getExternalIdScope() ) {
        case INSTANCE:
        case WORKSPACE:
          if ( workspaceReferencesMap.get( component.getTypeId() ) == null ) {
            workspaceReferencesMap.put( component.getTypeId(), new HashMap<>() );
          }
          workspaceReferencesMap.get( component.getTypeId() ).put( component.getExternalIdentifier(), component );
          break;
        case PLUGIN_ATTRIBUTE:
          // Plugin attribute components are scoped under the plugins component type taken from the
          // metadata.
          externalIdComponentTypeIdScope = metametadata.getPlugins().getComponentTypeId();
          break;
      }

      // A uniqueness scope configured in the mapping for this scope kind takes precedence over
      // both the type's own value and the plugin override.
      if ( metametadata.getMapping().getCheckUniquenessScopes().get( component.getComponentType().getExternalIdScope() ) != null ) {
        externalIdComponentTypeIdScope = metametadata.getMapping().getCheckUniquenessScopes().get( component.getComponentType().getExternalIdScope() ).getScopeComponentTypeId();
      }
    }

    //the component is registered in the scope of every related ancestor
    //up to the ancestor of the scoping component type, so that references
    //can be looked up within that scope
    if ( externalIdComponentTypeIdScope != null ) {

      Component ancestorFound = APEXLangCompilerUtils.findAncestorComponent( component, externalIdComponentTypeIdScope );

      //scoping ancestor was found for the component
      if ( ancestorFound != null && ancestorFound.getTypeId().equals( externalIdComponentTypeIdScope ) ) {

        // Registration here happens only when the returned ancestor's type id equals the scope
        // type id. The walk goes up from the parent, and at each level every related component
        // gets the component under its plain external id. It stops after the level whose related
        // components include the scoping ancestor, or at the root if none does.
        Component cursorParent = component.getParent();

        while ( cursorParent != null ) {

          boolean foundPage = false;
          for ( Component relatedComponent : cursorParent.getAllRelatedComponents() ) {

            componentScopeReferencesMap.computeIfAbsent( relatedComponent, k -> new HashMap<>() )
              .computeIfAbsent( component.getTypeId(), k -> new HashMap<>() )
              .put( component.getExternalIdentifier(), component );

            if ( relatedComponent == ancestorFound ) {
              foundPage = true;
            }
          }

          if ( foundPage ) {
            break;
          }

          cursorParent = cursorParent.getParent();

        }

      }

      //every ancestor up to the root gets the component, keyed by its
      //external id prefixed with the external ids of the intermediate parents
      Component cursor = component;
      // Runs whether or not a scoping ancestor was found. For component C with external id "c"
      // under B under root A, B gets the key "c". The key then becomes C's
      // getParentExternalIdentifier plus "/c", say "b/c", and A gets C under it. Once the cursor
      // reaches A, which has no parent, nothing more is added.
      String currentExternalId = cursor.getExternalIdentifier();
      while ( cursor != null ) {
        if ( cursor.getParent() != null ) {

          componentScopeReferencesMap.computeIfAbsent( cursor.getParent(), k -> new HashMap<>() ).computeIfAbsent( component.getTypeId(), k -> new HashMap<>() ).put( currentExternalId, component );
          currentExternalId = cursor.getParentExternalIdentifier() + "/" + currentExternalId;
        }
        cursor = cursor.getParent();
      }
    }

  }

  public Map<String,Component> getComponentsFromComponentScope( Component component, String componentTypeId ) {

    if( componentScopeReferencesMap.get( component ) != null ){

      Map<String, Map<String, Component>> compTypeReferenceMap = componentScopeReferencesMap.get( component );

      // The stored inner map is returned directly, so callers see later registrations; when
      // nothing is stored, a new empty map that is not linked to the context is returned.
      return compTypeReferenceMap.get( componentTypeId ) != null ? compTypeReferenceMap.get( componentTypeId ) : new HashMap<>();
    }

    return new HashMap<>();
  }

  public Map<String,Component> getComponentsFromWorkspace ( String componentTypeId ){
    return  workspaceReferencesMap.get( componentTypeId ) != null ? workspaceReferencesMap.get( componentTypeId ) : new HashMap<>();
  }

}
