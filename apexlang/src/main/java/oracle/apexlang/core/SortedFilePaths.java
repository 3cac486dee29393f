package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.apexlang.metametadata.Metametadata;

/**
 * This class can be used to enclose a structure like the following:
 *
 * <pre>
 *   [{
 *     "filePath": "copy/copy1/edit_customer1.sql",
 *     "componentTypeId": "DML_SCRIPT",
 *     "childrenFiles": [
 *       { ... }
 *     ]
 *   },  {...}
 *   ]
 * </pre>
 */
public class SortedFilePaths {
  /**
   * Placeholder for a plugin type followed by an external identifier in a file path pattern
   */
  public static final String EXT_IDENTIFIER_PLUGIN_TYPE = "#plugin_type#/#identifier2#";
  /**
   * Placeholder for a single external identifier segment with no plugin type level.
   */
  static final String EXT_IDENTIFIER = "#identifier1#";
  /**
   * Indicates the file path
   */
  private String filePath;
  /**
   * Indicates the actual component type id
   */
  private String componentTypeId;
  /**
   * Indicates the collection of children files
   */
  private List<SortedFilePaths> childrenFiles;
  /**
   * Indicates the relative directory containing the file detected
   */
  private String relativeDirectory;
  /**
   * Indicates the file path patterns, indexed by their component type ids, e.g.
   * "templates/#plugin_type#/#identifier2#.scss"
   */
  private Map<String, FilePathComponentType> filePathComponentType;

  /**
   * The pattern map is the immutable Map.of(), but the children list is mutable.
   */
  public SortedFilePaths() {
    this.filePath = "";
    this.componentTypeId = "";
    this.childrenFiles = new ArrayList<>();
    this.relativeDirectory = "";
    this.filePathComponentType = Map.of();
  }

  /**
   * Children start empty and are filled by createSortedFilePathsFromList once the whole level has
   * been matched.
   */
  public SortedFilePaths(String filePath, String componentTypeId, String relativeDirectory,
                         Map<String, FilePathComponentType> filePathComponentType) {
    this.filePath = filePath;
    this.componentTypeId = componentTypeId;
    this.relativeDirectory = relativeDirectory;
    this.filePathComponentType = filePathComponentType;
    this.childrenFiles = new ArrayList<>();
  }

  public List<SortedFilePaths> getChildrenFiles() {
    return childrenFiles;
  }

  public String getFilePath() {
    return this.filePath;
  }

  public String getComponentTypeId() {
    return this.componentTypeId;
  }

  public String getRelativeDirectory() {
    return this.relativeDirectory;
  }

  public Map<String, FilePathComponentType> getFilePathComponentType() {
    return filePathComponentType;
  }

  /**
   * Stable partition: entries whose path starts with "shared-components/" come first, and each
   * group keeps its original relative order.
   */
  private static List<SortedFilePaths> putSharedComponentsFirst(List<SortedFilePaths> childrenFilePaths) {
    List<SortedFilePaths> sharedComponentsFirstList = new ArrayList<>();
    List<SortedFilePaths> notSharedComponentsList = new ArrayList<>();
    for (SortedFilePaths currentFile : childrenFilePaths) {
      if (currentFile.filePath.startsWith("shared-components/")) {
        sharedComponentsFirstList.add(currentFile);
      } else {
        notSharedComponentsList.add(currentFile);
      }
    }
    sharedComponentsFirstList.addAll(notSharedComponentsList);
    return sharedComponentsFirstList;
  }

  public static class SortedFilePathsResult {
    private List<SortedFilePaths> sortedFilePaths;
    private List<String> filesIdentified;

    public SortedFilePathsResult(List<SortedFilePaths> sortedFilePaths, List<String> filesIdentified) {
      this.sortedFilePaths = sortedFilePaths;
      this.filesIdentified = filesIdentified;
    }

    /**
     * Indicates files identified by the current call and all its recursive
     * invocations (full list)
     */
    public List<String> getFilesIdentified() {
      return filesIdentified;
    }

    public List<SortedFilePaths> getSortedFilePaths() {
      return sortedFilePaths;
    }
  }

  /**
   * Converts a list of relative file paths to a sorted component structure, meaning component
   * files as roots, with the files of their child component types as children.
   *
   * @param fileList                 the list excluding already processed files
   * @param metametadata             the APEX Lang compiler metametadata
   * @param filenameComponentTypeMap the file path patterns indexed by component type id
   * @param relativeDirectory        the relative directory used as prefix for the file path patterns
   * @param componentTypeParentId    the parent component type id; only component types with this parent
   *                                 are evaluated
   * @return the root file path entries found and the list of all file paths identified, including nested ones
   */
  public static SortedFilePathsResult createSortedFilePathsFromList(List<String> fileList, Metametadata metametadata,
                                                                    Map<String, FilePathComponentType> filenameComponentTypeMap,
                                                                    String relativeDirectory,
                                                                    String componentTypeParentId) {
    List<SortedFilePaths> sortedFilePaths = new ArrayList<>();
    // A set, so a file matched more than once is reported once. The order of the returned
    // filesIdentified is therefore unspecified.
    Set<String> filesDetected = new HashSet<>();

    for (String currentComponentTypeId : filenameComponentTypeMap.keySet()) {
      FilePathComponentType currentFilePathComponentType =
          filenameComponentTypeMap.get(currentComponentTypeId);
      // At the root (null parent), only types without a parent are considered. Below the root, the
      // parent id must match exactly.
      if (((componentTypeParentId == null)
          ? currentFilePathComponentType.getParentComponentTypeId() != null
          : !componentTypeParentId.equals(currentFilePathComponentType.getParentComponentTypeId()))) {
        /* Skip because doesn't have the same parent component id */
        continue;
      }

      for (String filePath : fileList) {
        // This checks the pattern, not filePath. Only a pattern that is itself an APEX Lang file
        // name is compared literally.
        if (APEXLangCompilerUtils.isAPEXLangFile(
            currentFilePathComponentType.getFilepath(), metametadata
        )) {
          String relativeFilePath = filePath;
          // The prefix is stripped only when filePath starts with it. Otherwise the full path is
          // compared against the pattern.
          if (relativeDirectory.length() > 0) {
            if (filePath.startsWith(relativeDirectory)) {
              relativeFilePath = filePath.substring(relativeDirectory.length());
            }
          }
          if (relativeFilePath.equals(currentFilePathComponentType.getFilepath())) {
            /* File known */
            int lastDirectoryIndex = currentFilePathComponentType.getFilepath().lastIndexOf("/");
            String currentRelativeDirectory =
                lastDirectoryIndex > 0 ?
                    currentFilePathComponentType.getFilepath().substring(0, lastDirectoryIndex + 1) :
                    "";
            filesDetected.add(filePath);
            SortedFilePaths newSortedFilePaths = new SortedFilePaths(filePath, currentComponentTypeId,
                relativeDirectory + currentRelativeDirectory, filenameComponentTypeMap);
            sortedFilePaths.add(newSortedFilePaths);
            // A literal match skips the directory and placeholder checks for this file. Its
            // children are searched with this same pattern map.
            continue;
          }
        }
        // A pattern ending in "/" names a directory. Only APEX Lang files directly inside it
        // match; files in subdirectories do not.
        if (currentFilePathComponentType.getFilepath().endsWith("/")) {
          /* Look for files expected in the list under this directory */
          if (filePath.startsWith(relativeDirectory + currentFilePathComponentType.getFilepath())) {
            String pathAfterPrefix = filePath.substring((relativeDirectory +
                currentFilePathComponentType.getFilepath()).length());
            if ((pathAfterPrefix.indexOf("/") < 0) &&
                APEXLangCompilerUtils.isAPEXLangFile(pathAfterPrefix, metametadata)
            ) {
              /* File directly inside the directory */
              filesDetected.add(filePath);
              SortedFilePaths newSortedFilePaths =
                  new SortedFilePaths(filePath, currentComponentTypeId,
                      relativeDirectory + currentFilePathComponentType.getFilepath(),
                      filenameComponentTypeMap);
              sortedFilePaths.add(newSortedFilePaths);
            }
          }
        } else {
          int extIdentifierWithPluginTypeIndex =
              currentFilePathComponentType.getFilepath().indexOf(EXT_IDENTIFIER_PLUGIN_TYPE);
          // Must be greater than 0, so a pattern that starts with the placeholder is never matched
          // here.
          if (extIdentifierWithPluginTypeIndex > 0) {
            /* External identifier supporting plugin type */
            String pathPrefixComponentType = currentFilePathComponentType.getFilepath().substring(0,
                extIdentifierWithPluginTypeIndex);
            String pathSuffixComponentType =
                currentFilePathComponentType.getFilepath().substring(extIdentifierWithPluginTypeIndex +
                    EXT_IDENTIFIER_PLUGIN_TYPE.length());
            if (filePath.startsWith(relativeDirectory + pathPrefixComponentType)) {
              String pathAfterPrefix = filePath.substring((relativeDirectory +
                  pathPrefixComponentType).length());
              String[] chunksFile = pathAfterPrefix.split("/");
              String[] chunksFilePathComponent = pathSuffixComponentType.split("/");
              // Pattern "regions/#plugin_type#/#identifier2#/region.apx" has suffix "/region.apx",
              // which splits into ["", "region.apx"]. The file "regions/X/r1/region.apx" leaves
              // "X/r1/region.apx", which is 3 chunks, so the directory becomes "regions/X/r1/".
              if ((chunksFile.length == 3) && (chunksFilePathComponent.length == 2) &&
                  filePath.endsWith(chunksFilePathComponent[1])) {
                filesDetected.add(filePath);
                SortedFilePaths newSortedFilePaths =
                    new SortedFilePaths(filePath, currentComponentTypeId,
                        relativeDirectory + pathPrefixComponentType + chunksFile[0] + "/" +
                            chunksFile[1] + "/",
                        currentFilePathComponentType.getFilenameComponentTypeMap());
                sortedFilePaths.add(newSortedFilePaths);
              }
            }
          } else {
            int externalIdentifierIndex =
                currentFilePathComponentType.getFilepath().indexOf(EXT_IDENTIFIER);
            if (externalIdentifierIndex > 0) {
              /* External identifier not supporting plugin type */
              String pathPrefixComponentType = currentFilePathComponentType.getFilepath().substring(0,
                  externalIdentifierIndex);
              String pathSuffixComponentType =
                  currentFilePathComponentType.getFilepath().substring(externalIdentifierIndex +
                      EXT_IDENTIFIER.length());
              if (filePath.startsWith(relativeDirectory + pathPrefixComponentType)) {
                String pathAfterPrefix = filePath.substring((relativeDirectory +
                    pathPrefixComponentType).length());
                String[] chunksFile = pathAfterPrefix.split("/");
                String[] chunksFilePathComponent = pathSuffixComponentType.split("/");
                // Pattern "lists/#identifier1#/list.apx" matches "lists/main/list.apx": the
                // remainder splits into 2 chunks and the directory becomes "lists/main/".
                if ((chunksFile.length == 2) && (chunksFilePathComponent.length == 2) &&
                    filePath.endsWith(chunksFilePathComponent[1])) {
                  filesDetected.add(filePath);
                  SortedFilePaths newSortedFilePaths =
                      new SortedFilePaths(filePath, currentComponentTypeId,
                          relativeDirectory + pathPrefixComponentType + chunksFile[0] + "/",
                          currentFilePathComponentType.getFilenameComponentTypeMap());
                  sortedFilePaths.add(newSortedFilePaths);
                }
              }
            }
          }
        }
      }
    }
    // Each root is searched only among files not yet claimed. filesDetected grows as children are
    // found, so a later root never sees files taken by an earlier one.
    for (SortedFilePaths sortedFilePath : sortedFilePaths) {
      List<String> currentFileList = new ArrayList<>();
      for (String filePath : fileList) {
        if (!filesDetected.contains(filePath)) {
          currentFileList.add(filePath);
        }
      }
      // Once every file is claimed, the remaining roots get no children at all.
      if (currentFileList.size() == 0) {
        break;
      }
      SortedFilePathsResult childrenFilePaths =
          createSortedFilePathsFromList(currentFileList, metametadata, sortedFilePath.getFilePathComponentType(),
              sortedFilePath.relativeDirectory,
              sortedFilePath.componentTypeId);
      List<SortedFilePaths> sharedComponentsFirst = putSharedComponentsFirst(childrenFilePaths.sortedFilePaths);
      sortedFilePath.getChildrenFiles().addAll(sharedComponentsFirst);
      filesDetected.addAll(childrenFilePaths.getFilesIdentified());
    }
    // List.copyOf returns an unmodifiable list.
    return new SortedFilePathsResult(sortedFilePaths, List.copyOf(filesDetected));
  }

}
