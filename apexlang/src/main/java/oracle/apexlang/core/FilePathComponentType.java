package oracle.apexlang.core;

import java.util.HashMap;
import java.util.Map;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;

/**
 * The file path pattern of a component type (e.g. "pages/" or "application.apx"), with its parent
 * type, as SortedFilePaths uses it to tell which component a file holds.
 */
public class FilePathComponentType {
    private final String filepath;
    private final String parentComponentTypeId;
    private final Map<String, FilePathComponentType> filenameComponentTypeMap;

    public FilePathComponentType(String filepath, String parentComponentTypeId,
            Map<String, FilePathComponentType> filenameComponentTypeMap) {
        this.filepath = filepath;
        this.parentComponentTypeId = parentComponentTypeId;
        this.filenameComponentTypeMap = filenameComponentTypeMap;
    }

    /**
     * One entry per component type that has a file path, keyed by type id; every entry shares the
     * returned map for its children's patterns.
     */
    public static Map<String, FilePathComponentType> loadFilenameComponentTypeMap(Metametadata metametadata) {
        Map<String, FilePathComponentType> map = new HashMap<>();
        String extension = APEXLangCompilerUtils.getFileNameExtension(metametadata);
        for (Map.Entry<String, ComponentType> entry : metametadata.getComponentTypes().entrySet()) {
            ComponentType componentType = entry.getValue();
            if (componentType.getFilePath() != null) {
                String parentId = componentType.getParent() == null ? null : componentType.getParent().getComponentTypeId();
                map.put(entry.getKey(), new FilePathComponentType(componentType.getFilePath().replace("#ext#", extension),
                        parentId, map));
            }
        }
        return map;
    }

    public String getFilepath() {
        return filepath;
    }

    public String getParentComponentTypeId() {
        return parentComponentTypeId;
    }

    public Map<String, FilePathComponentType> getFilenameComponentTypeMap() {
        return filenameComponentTypeMap;
    }
}
