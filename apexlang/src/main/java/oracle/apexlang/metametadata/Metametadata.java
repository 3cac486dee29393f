package oracle.apexlang.metametadata;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The whole metametadata: component types, properties, property types and groups keyed by id,
 * plus the plugin and mapping descriptors and the SQL run before and after an import.
 */
@Getter
@Setter
public class Metametadata {
    private Map<String, ComponentType> componentTypes;
    private Map<String, Property> properties;
    private Map<String, PropertyType> propertyTypes;
    private Map<String, Group> groups;
    private Plugins plugins;
    private Mapping mapping;
    private List<LOVValue> events;
    private String buildID;
    private String generatedArtifactsPath;
    private String preImport;
    private String postImport;
}
