package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Plugins;

/**
 * Wrapper for customized APEX-Lang compiler to be used with getting
 * native plugin information and central themes
 *
 */
public class APEXLangNativePluginsCentralThemesLoader {

  // the map of native plugins source files, to be read into the APEX-Lang
  // compiler
  private Map<String, APEXAppFile> source;

  // plugin info loaded to be used outside of the class
  private Map<String, Map<String, Component>> pluginTypesMap;
  /**
   * Maps each compiled component to its direct children. Native plugins and central themes both
   * fill it.
   */
  private Map<Component, List<Component>> pluginsChildren;

  /**
   * App id -> component type id -> external identifier or slash-joined path -> component.
   */
  private Map<String, Map<String, Map<String, Component>>> centralThemesWorkspaceScopeMap;
  /**
   * App id -> scoping ancestor component -> component type id -> external identifier -> component.
   */
  private Map<String, Map<Component, Map<String, Map<String, Component>>>> centralThemesComponentScopeMap;
  /**
   * App id -> theme id -> plugin type -> plugin name -> component.
   */
  private Map<String, Map<String, Map<String, Map<String, Component>>>> centralThemePluginTypesMapPerAppId;

  private static final Logger LOGGER = Logger.getLogger(APEXLangNativePluginsCentralThemesLoader.class.getName());

  /**
   * Native plugins are compiled first, then the central themes, both with a custom compiler that
   * is handed this loader while its maps are still being filled, so only the native plugin maps
   * are complete during the central-theme compilations.
   */
  public APEXLangNativePluginsCentralThemesLoader(APEXLangCompiler compiler, Map<String, APEXAppFile> nativePluginsSourceCode, Map<String, Map<String, APEXAppFile>> centralThemeApps) {
      source = nativePluginsSourceCode;
      pluginTypesMap = new HashMap<>();
      pluginsChildren = new HashMap<>();
      centralThemePluginTypesMapPerAppId = new HashMap<>();
      centralThemesWorkspaceScopeMap = new HashMap<>();
      centralThemesComponentScopeMap = new HashMap<>();

      // create a custom compiler instance for the native plugin and central theme compilations
      APEXLangCompiler compilerCustom = APEXLangCompiler.getCustomInstance(compiler.getMetametadata(), Map.of(), this);

      // load the native plugin info
      compileNativePlugins(compilerCustom);

      // load the central theme info
      compileCentralThemePlugins(compilerCustom, centralThemeApps);
  }


  /**
   * returns true if there is at least one central theme for an apex app id
   */
  public boolean hasCentralTheme(String appId){
     // True for every compiled app id, even one with no workspace-scoped components, because its
     // map is stored before its components are visited.
     return centralThemesWorkspaceScopeMap.get(appId) != null;
  }


  /**
   * returns a component of a central theme, using an apex-app-id and some component identifiers
   */
  public Component getComponentFromCentralThemeAppId(String appId, String componentTypeId, String externalIdentifier){
      // Returns null when the app id, the type id or the identifier is unknown.
      if (centralThemesWorkspaceScopeMap.get(appId) != null && centralThemesWorkspaceScopeMap.get(appId).get(componentTypeId) != null) {
          return centralThemesWorkspaceScopeMap.get(appId).get(componentTypeId).get(externalIdentifier);
      }
      return null;
  }


  /**
   * Returns the live map, not a copy.
   */
  public Map<String, Map<String, Map<String, Component>>> getCentralThemesWorkspaceScopeMap(){
      return centralThemesWorkspaceScopeMap;
  }


  public Map<String, Map<Component, Map<String, Map<String, Component>>>> getCentralThemesComponentScopeMap(){
      return centralThemesComponentScopeMap;
  }


    /**
     * Iterates through all components in the central themes and store a component lookup
     * using the workspace scope and apex-app-id as key then using the component's type id and external identifier as key for the component instance
     * @param compiler
     * @param centralThemeApps
     */
  private void compileCentralThemePlugins(APEXLangCompiler compiler, Map<String, Map<String, APEXAppFile>> centralThemeApps) {
    Plugins plugins = compiler.getMetametadata().getPlugins();

    for(String key : centralThemeApps.keySet()){
        Map<String, APEXAppFile> fileMap =centralThemeApps.get(key);
        // Each central-theme entry is compiled on its own; its key is used as the app id in every
        // map.
        APEXLangCompilationResult result = compiler.compile(fileMap);
        Map<String, Map<String, Component>> workspaceScopeComponentMap = new HashMap<>();
        Map<Component, Map<String, Map<String, Component>>> componentScopeComponentMap = new HashMap<>();
        // Both maps are registered before iteration, so an app that yields no components still
        // counts in hasCentralTheme.
        this.centralThemesWorkspaceScopeMap.put(key, workspaceScopeComponentMap);
        this.centralThemesComponentScopeMap.put(key, componentScopeComponentMap);

        for(Component component : result.getComponentsParameters()){
          // create a lookup for workspace scoped components using the external identifier as key
           if(APEXLangCompiler.APP_ROOT_COMPONENT_TYPE_ID.equals(component.getComponentType().getExternalIdComponentTypeIdScope())
              || ComponentType.UniquenessScope.WORKSPACE.equals(component.getComponentType().getExternalIdScope())){
            // This applies to components with workspace uniqueness scope, or whose scope type id
            // is "1000". The type bucket is created even when the component has no external
            // identifier.
            if(workspaceScopeComponentMap.get(component.getTypeId())==null){
                workspaceScopeComponentMap.put(component.getTypeId(), new HashMap<>());
            }
              if(component.getExternalIdentifier()!=null){
                  workspaceScopeComponentMap.get(component.getTypeId()).put(component.getExternalIdentifier(), component);
              }
          }

            // create a lookup for the component using the parent identifiers as key
          if(component.getExternalIdentifier()!=null){
              // Builds a slash-joined path of external identifiers from the component upward,
              // stopping before the first ancestor of type "1000" or at the root. Example:
              // component "c" under "b" under "a" gives "a/b/c". The path shares a bucket with
              // plain identifiers.
              String generatedRef = "";
              Component cursor = component;
              while(cursor!=null && !APEXLangCompiler.APP_ROOT_COMPONENT_TYPE_ID.equals(cursor.getTypeId())){
                  generatedRef = "/" + cursor.getExternalIdentifier() + generatedRef;
                  cursor = cursor.getParent();
              }
              // Drops the leading slash. The path is empty when the component itself has type
              // "1000".
              if(generatedRef.length()>0) generatedRef = generatedRef.substring(1);
              if(workspaceScopeComponentMap.get(component.getTypeId())==null){
                  workspaceScopeComponentMap.put(component.getTypeId(), new HashMap<>());
              }
              workspaceScopeComponentMap.get(component.getTypeId()).put(generatedRef, component);
            }


          // create a lookup for the component scoped by its ancestor component
            if(component.getComponentType().getExternalIdComponentTypeIdScope()!=null){
                  Component ancestor = APEXLangCompilerUtils.findAncestorComponent(component, component.getComponentType().getExternalIdComponentTypeIdScope());
                  // The component is indexed only when the returned ancestor really has the
                  // required scope type id.
                  if(ancestor.getTypeId().equals(component.getComponentType().getExternalIdComponentTypeIdScope())){
                     if(componentScopeComponentMap.get(ancestor)==null){
                         componentScopeComponentMap.put(ancestor, new HashMap<>());
                     }
                      if(componentScopeComponentMap.get(ancestor).get(component.getTypeId())==null){
                          componentScopeComponentMap.get(ancestor).put(component.getTypeId(), new HashMap<>());
                      }
                      componentScopeComponentMap.get(ancestor).get(component.getTypeId()).put(component.getExternalIdentifier(), component);
                  }
            }

            // create record for component plugin children
            pluginsChildren.put(component, new ArrayList<>());
            // A child is linked only if its parent was registered earlier. This relies on parents
            // preceding children in the compilation result.
            if (pluginsChildren.get(component.getParent()) != null) {
                pluginsChildren.get(component.getParent()).add(component);
            }

            // A plugin missing its type or theme parameter is skipped here. Its child record above
            // is already stored.
            if(component.getTypeId().equals(plugins.getComponentTypeId())){
                ComponentParameter typeParameter = component.getParameters().get(plugins.getTypePropertyId()); // get the plugin type
                if (typeParameter == null)
                    continue;
                String pluginType = typeParameter.getValue();

                ComponentParameter themeIdProperty = component.getParameters().get(plugins.getThemePropertyId()); // get the plugin theme id
                if (themeIdProperty == null)
                    continue;
                String themeId = themeIdProperty.getValue();


                // separates the components by app id, theme id, then type
                if(centralThemePluginTypesMapPerAppId.get(key)==null){
                    centralThemePluginTypesMapPerAppId.put(key, new HashMap<>());
                }
                if(centralThemePluginTypesMapPerAppId.get(key).get(themeId)==null){
                    centralThemePluginTypesMapPerAppId.get(key).put(themeId, new HashMap<>());
                }
                if (centralThemePluginTypesMapPerAppId.get(key).get(themeId).get(pluginType) == null) {
                    centralThemePluginTypesMapPerAppId.get(key).get(themeId).put(pluginType, new HashMap<>());
                }
                // The name parameter is read without a null check, so plugin components must carry
                // it. A later plugin with the same name replaces the earlier one.
                String pluginName = component.getParameters().get(plugins.getApexLangNamePropertyId()).getValue();
                centralThemePluginTypesMapPerAppId.get(key).get(themeId).get(pluginType).put(pluginName, component);
            }
        }
    }
  }


  /**
   * Fills pluginTypesMap as plugin type -> plugin name -> component, and records children the same
   * way as the central-theme pass.
   */
  private void compileNativePlugins(APEXLangCompiler compiler){
      // extract plugin related info and create attribute maps
      Plugins plugins = compiler.getMetametadata().getPlugins();
      APEXLangCompilationResult result = compiler.compile(source);
      for (Component component : result.getComponentsParameters()) {
          // create record for component plugin children
          pluginsChildren.put(component, new ArrayList<>());
          if (pluginsChildren.get(component.getParent()) != null) {
              pluginsChildren.get(component.getParent()).add(component);
          }
          if (component.getTypeId().equals(plugins.getComponentTypeId())) {
              ComponentParameter typeParameter = component.getParameters().get(plugins.getTypePropertyId()); // get the plugin type
              if (typeParameter == null)
                  continue;
              String pluginType = typeParameter.getValue();
              if (pluginTypesMap.get(pluginType) == null) {
                  pluginTypesMap.put(pluginType, new HashMap<>());
              }
              String pluginName = component.getParameters().get(plugins.getApexLangNamePropertyId()).getValue();
              pluginTypesMap.get(pluginType).put(pluginName, component);
          }
      }
  }


  public Map<String, Map<String, Map<String, Map<String, Component>>>> getCentralThemePluginTypesMapPerAppId() {
      return centralThemePluginTypesMapPerAppId;
  }

  public Map<String, APEXAppFile> getSource() {
    return source;
  }

  public Map<String, Map<String, Component>> getPluginTypesMap() {
    return pluginTypesMap;
  }

  public Map<Component, List<Component>> getPluginsChildren() {
    return pluginsChildren;
  }

}
