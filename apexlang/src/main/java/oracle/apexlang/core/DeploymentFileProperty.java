package oracle.apexlang.core;

/**
 * This class is used to refer the properties which may appear in deployment files
 */
public class DeploymentFileProperty {
  /**
   * Refers the JSON property path for "subscription.mode"
   */
  public static final String SUBSCRIPTION_MODE_JSON_PROPERTY_PATH = "subscription.mode";
  /**
   * Refers the JSON property path for "subscription.masterApps"
   */
  public static final String SUBSCRIPTION_MASTER_APPS_JSON_PROPERTY_PATH = "subscription.masterApps";

  /**
   * Refers the component type id
   */
  private final String componentTypeId;
  /**
   * Refers the component type name
   */
  private final String componentTypeName;
  /**
   * Refers the property ID
   */
  private final String propertyId;
  /**
   * Refers the deployment property name
   */
  private final String propertyName;
  /**
   * Refers the property group name
   */
  private final String propertyGroupName;
  /**
   * Refers the corresponding compiler parameter ID
   */
  private final String compilerParameter;
  /**
   * Stored exactly as passed in. Like every field here, it is never validated and may be null.
   */
  private final String plsqlGetterApi;
  private final String propertyType;
  private final String apiParameterDataType;

  /**
   * All fields are final and set only here, so an instance cannot change after construction.
   * Several adjacent parameters are plain Strings, so passing them in the wrong order still
   * compiles and silently swaps values.
   */
  public DeploymentFileProperty(String componentTypeId, String componentTypeName, String propertyId,
                                String propertyName, String propertyGroupName,
                                String compilerParameter, String plsqlGetterApi,
                                String propertyType, String apiParameterDataType) {
    this.componentTypeId = componentTypeId;
    this.componentTypeName = componentTypeName;
    this.propertyId = propertyId;
    this.propertyName = propertyName;
    this.propertyGroupName = propertyGroupName;
    this.compilerParameter = compilerParameter;
    this.plsqlGetterApi = plsqlGetterApi;
    this.propertyType = propertyType;
    this.apiParameterDataType = apiParameterDataType;
  }

  /**
   * @return the component type id
   */
  public String getComponentTypeId() {
    return this.componentTypeId;
  }

  /**
   * @return the component type name
   */
  public String getComponentTypeName() {
    return this.componentTypeName;
  }

  /**
   * @return the property ID
   */
  public String getPropertyId() {
    return this.propertyId;
  }

  /**
   * @return the deployment property name
   */
  public String getPropertyName() {
    return this.propertyName;
  }

  /**
   * @return the property group name
   */
  public String getPropertyGroupName() {
    return this.propertyGroupName;
  }

  /**
   * @return the corresponding compiler parameter ID
   */
  public String getCompilerParameter() {
    return this.compilerParameter;
  }

  public String getPlsqlGetterApi() {
    return this.plsqlGetterApi;
  }

  public String getPropertyType() {
    return this.propertyType;
  }

  public String getApiParameterDataType() {
    return this.apiParameterDataType;
  }
}
