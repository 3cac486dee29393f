/*
 * Compiles a set of APEXlang source files, given as a filename-to-file map, a zip stream, a string
 * or a single file, into one APEXLangCompilationResult that holds the parsed components, syntax
 * errors, warnings and the pre- and post-import SQL. Every convenience overload wraps its input
 * into a file map and funnels into the five-argument compile, which runs a fixed pipeline: merge
 * files into the context, parse, resolve references and external files, fill defaults, apply
 * deployment overrides, then validate children, required attributes, files and uniqueness. The
 * compiler context carries the file map, raw parsed components and the last result between calls,
 * so repeated compiles build on earlier ones. Each instance holds metametadata plus maps derived
 * from it, so the metametadata has to be set before those maps are built.
 */
package oracle.apexlang;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangManifest;
import oracle.apexlang.core.APEXLangManifestObject;
import oracle.apexlang.core.APEXLangNativePluginsCentralThemesLoader;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentRelation;
import oracle.apexlang.core.DeploymentValue;
import oracle.apexlang.core.FilePathComponentType;
import oracle.apexlang.core.Transpiler;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;

public class APEXLangCompiler {

    /**
     * Shared by every instance; the shown methods never write to it.
     */
    private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());
    
    /**
     * Immutable and empty; it is not read anywhere in the code shown.
     */
    public static final Set<String> componentTypesIgnoreErrors = Set.of();
    /**
     * Components whose type id is in this set are dropped right after parsing, before any
     * reference resolution or validation; while it is empty that filter keeps every component.
     */
    public static final Set<String> componentTypesPLSQLWrong = Set.of();

    /**
     * Source of the component types, defaults and the pre/post-import SQL; getCustomInstance
     * builds the derived maps below from it.
     */
    private Metametadata metametadata;
    private Map<Property, String> inversePropertyIdMap;
    private APEXLangNativePluginsCentralThemesLoader pluginsLoader;
    /**
     * Central theme contexts keyed by String, injected through getCustomInstance.
     */
    private Map<String, APEXLangCompilerContext> centralThemes;
    /**
     * Built by APEXLangCompilerUtils.getRelationComponents from the metametadata and keyed first
     * by a String, then by another String.
     */
    private Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship;
    /**
     * Filled from FilePathComponentType.loadFilenameComponentTypeMap, so it matches whatever
     * metametadata was set when it was built.
     */
    private Map<String, FilePathComponentType> filenameComponentTypeMap;
    private Map<String, Map<String, ComponentType.Parent>> childComponentParents;
    /**
     * Built only by buildComponentTypeGenealogyMap from the metametadata; it must be rebuilt if
     * the metametadata changes.
     */
    private Map<String, List<ComponentType>> componentTypeGeneaolgy;

    public static final String LOV_CUSTOM_PLUGIN_PREFIX = "PLUGIN_";
    public static final String LOV_NATIVE_PLUGIN_PREFIX = "NATIVE_";

    private static final String THEME_TEMPLATE_COMPONENT = "themeTemplateComponent/";
    private static final String CUSTOM_PLUGIN_PREFIX = "plugin/";

    private static final String APP_TEMPLATE_COMPONENT = "appTemplateComponent/";

    public static final String APEX_VERSION = "apex_version";
    public static final String API_VERSION = "api_version";
    public static final String APP_ID = "app_id";
    public static final String DEFAULT_ID_OFFSET = "default_id_offset";
    public static final String DEFAULT_OWNER = "default_owner";
    public static final String WORKSPACE_ID = "workspace_id";
    /**
     * compile(fileMap, appCtx) treats any file map key ending in this name as the manifest, so a
     * key such as "x/config.json" matches as well.
     */
    public static final String MANIFEST_FILENAME = "config.json";

    public static final String DEFAULT_DEPLOYMENT_DIRECTORY_NAME = "deployments";
    public static final String DEFAULT_DEPLOYMENT_FILENAME = "default.json";
    public static final String DEFAULT_APEX_INFO_DIRECTORY_NAME = ".apex";
    public static final String DEFAULT_APEX_INFO_FILENAME = "apexlang.json";

    /**
     * Also used to build PAGE_FILENAME_PATTERN, so changing it changes which page filenames are
     * recognised.
     */
    public static final String APEX_EXTENSION = ".apx";
    public static final String DEFAULT_EXT_FILE_MIME_TYPE = "application/octet-stream";
    public static final String DEFAULT_EXT_FILE_CHARSET = "utf-8";

    public static final String APP_ROOT_COMPONENT_TYPE_ID = "1000";
    public static final String APP_ROOT_COMPONENT_PATH = "application";
    public static final String APP_COMPONENT_NAME = "application";

    /**
     * Resource path of the metametadata JSON; like the patterns below it is written relative to
     * the root of a resource tree.
     */
    public static final String metaMetaDataFilePath = "apexlangmeta/apexlang_meta_data.json";

    private static final String starterAppPathPrefix = "apexlangmeta/starter-app";
    /**
     * Anchored regex built from the prefix; it matches any path below the starter-app folder, at
     * any depth.
     */
    private static final String starterAppPath = "^" + starterAppPathPrefix + "/.*$";

    /**
     * Matches ".apx" or ".apex" files (the "ape?x" part) that sit at least one folder below
     * native-plugins and whose base name has no dot; for example
     * "apexlangmeta/native-plugins/a/b.apex" matches and "apexlangmeta/native-plugins/b.apx" does
     * not.
     */
    public static final String pluginsPath = "^apexlangmeta/native-plugins/.*/[^/.]*[.]ape?x$";
    /**
     * The counterpart of pluginsPath for files directly inside native-plugins;
     * "apexlangmeta/native-plugins/b.apx" matches, and anything in a subfolder does not, because
     * the base name excludes '/'.
     */
    public static final String pluginsAppPath = "^apexlangmeta/native-plugins/[^/.]*[.]ape?x$";

    /**
     * Same shape as pluginsPath, applied to the central-themes folder.
     */
    public static final String centralThemesPath = "^apexlangmeta/central-themes/.*/[^/.]*[.]ape?x$";

    /**
     * Group 1 is the page number and group 2 the rest of the name after an optional '-' or '_';
     * for example "p10_home.apx" gives "10" and "home", "P5.apx" gives "5" and "", and
     * "p10home.apx" gives "10" and "home".
     */
    public static Pattern PAGE_FILENAME_PATTERN = Pattern.compile("^[pP]([0-9]+)[-_]?([^.]*)\\" + APEX_EXTENSION + "$");
    /**
     * Message text for the case where the number in PAGE_FILENAME_PATTERN's group 1 differs from
     * the page number written inside the file.
     */
    public static String PAGE_NUMBER_DOES_NOT_MATCH = "Page number in the file does not match that in the filename";
    public static String PAGE_ALIAS_DOES_NOT_MATCH = "Page alias in the file does not match that in the filename";

    // Multi Line Text terminator regex
    private static Pattern MLT_REGEX = APEXLangCompilerUtils.MLT_REGEX;
    // basic key value parser regex
    private final Pattern KEY_VALUE_REGEX = APEXLangCompilerUtils.KEY_VALUE_REGEX;

    /**
     * Thread-safe map of compiler instances keyed by String; getCustomInstance never adds to it.
     */
    private static Map<String, APEXLangCompiler> instanceMap = new ConcurrentHashMap<>();
    private static String DEFAULT_COMPILER_VERSION = "default";

    /**
     * Maps a compiler version key to the zip resource name for that version; the
     * DEFAULT_COMPILER_VERSION key maps to the unversioned archive that getInstance() selects.
     */
    private static Map<String, String> supportedVersions = new HashMap<>() {{
        put(DEFAULT_COMPILER_VERSION, "apexlang.zip");
        put("test", "apexlang-test.zip");
        put("25.1.0-31+1770", "apexlang-25.1.0-31+1770.zip");
        put("25.1.0-31+1790", "apexlang-25.1.0-31+1790.zip");
        put("25.1.0-31+1794", "apexlang-25.1.0-31+1794.zip");
    }};

    private String version;

    /**
     * Private, so instances come only from the static factories of this class.
     */
    private APEXLangCompiler() {
    }

    /***
     * Compiles the given source code and populates the component hierarchy.
     *
     * Input may have multiple files.
     *
     * However even if, some of the syntax errors occur during the compilation,
     * users will still get the list of components, which are parsed
     * successfully, inside the compilation result.
     * 
     * @param fileMap         compilation sources as file list
     * @param compilerContext compilerContext object which will hold the data
     *                        related to componenthierarchy, it will be used for
     *                        future compilations
     * @param deploymentInfo  deployment info overrides
     * @param preImportSql    pre-import SQL
     * @param postImportSql   post-import SQL
     * @param skipTranspile   ignored
     * @return compilation result
     */
    @Deprecated
    public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext compilerContext,
            Map<String, DeploymentValue> deploymentInfo, String preImportSql, String postImportSql,
            boolean skipTranspile) {
        // The skipTranspile flag is dropped here, so this overload behaves exactly like the
        // five-argument compile.
        return compile(fileMap, compilerContext, deploymentInfo, preImportSql, postImportSql);
    }

    public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext compilerContext,
            Map<String, DeploymentValue> deploymentInfo, String preImportSql, String postImportSql) {
        // Runs first because it may remove the subscription keys from deploymentInfo, so
        // injectDeploymentInfoOverrides later does not see them.
        String updatedPreImportSql = modifyPreImportSql(preImportSql, deploymentInfo);

        List<APEXLangSyntaxError> errors = new ArrayList<>();
        List<APEXLangWarning> warnings = new ArrayList<>();
        // A null context is replaced by a fresh one, so the result always carries a usable
        // context, but nothing from earlier compiles is reused in that case.
        APEXLangCompilerContext compContext = compilerContext == null ? new APEXLangCompilerContext() : compilerContext;

        List<Component> parsedComponents = new ArrayList<>();

        // check if apexlang file included in file map
        Map<String, APEXAppFile> compositeFileMap = compContext.getFileMap();
        // New files are merged into the map obtained from the context, so on repeated compiles
        // files from earlier calls stay part of the input and a file with the same name replaces
        // its earlier version.
        if (fileMap != null)
            compositeFileMap.putAll(fileMap);

        // Early exit when no key is an APEXlang file: the result holds only the NO_APEXLANG_FILES
        // error, an empty component list and null SQL fields, and it is still stored on the
        // context.
        if (!ensureContainsApexLangFile(compositeFileMap, errors)) {
            APEXLangCompilationResult result = new APEXLangCompilationResult(
                    errors.toArray(new APEXLangSyntaxError[errors.size()]),
                    warnings.toArray(new APEXLangWarning[warnings.size()]), parsedComponents, null,
                    null,
                    null,
                    compContext);
            compContext.setCompilationResult(result);
            return result;
        }

        // fileMap given, to reparse file in case same file is passed.
        if (fileMap != null) {
            // Only the files passed in this call are cleared, so unchanged files from earlier
            // compiles keep their cached raw components.
            for (String filename : fileMap.keySet()) {
                compContext.getRawComponents().remove(filename);
            }
        }

        // The project root is worked out from the merged map, so files from earlier calls also
        // influence where the root lies.
        readFileMap(compositeFileMap, compContext,
                APEXLangCompilerUtils.determineProjectRoot(compositeFileMap, metametadata), errors, parsedComponents,
                warnings, false);

        parsedComponents = parsedComponents.stream()
                .filter(component -> !componentTypesPLSQLWrong.contains(component.getTypeId()))
                .collect(Collectors.toList());

        // References are resolved before external files and pending properties because both of
        // those later steps work on the linked component tree.
        resolveReferences(parsedComponents, errors, compContext);

        resolveExternalFiles(parsedComponents, errors, compositeFileMap);

        // add default values from the meta metadata
        addDefaultValues(parsedComponents, errors);

        // after looking up external files, resolve pending property
        resolvePendingProperties(parsedComponents, warnings, errors, compContext, false);

        // after resolving properties, there could be new values to be added, so add
        // default values again.
        addDefaultValues(parsedComponents, errors);

        // Substitute deploymentvalue

        injectDeploymentInfoOverrides(parsedComponents, deploymentInfo, warnings, errors);

        // checkChildComponents
        checkChildComponents(parsedComponents, errors);

        // checkRequiredAttributes
        checkRequiredAttributes(parsedComponents, errors);

        // validate all the file resources mapped to properties
        validateFiles(compositeFileMap, parsedComponents, errors, warnings);

        // check uniqueness of components
        checkUniqueness(parsedComponents, errors);

        // Reads generated SQL artifacts from the merged file map; the value is passed on unchanged
        // as the savedSQLReports field of the result.
        String savedSQLReports = getGeneratedSQLArtifacts(compositeFileMap);

        APEXLangCompilationResult result = new APEXLangCompilationResult(
                errors.toArray(new APEXLangSyntaxError[errors.size()]),
                warnings.toArray(new APEXLangWarning[warnings.size()]), parsedComponents, savedSQLReports,
                updatedPreImportSql,
                postImportSql, compContext);

        // The result is stored on the context as well as returned, so a later compile with the
        // same context can reach it.
        compContext.setCompilationResult(result);
        return result;
    }

    private boolean ensureContainsApexLangFile(Map<String, APEXAppFile> fileMap, List<APEXLangSyntaxError> errors) {
        // Null keys are filtered out first, so isAPEXLangFile never sees a null filename.
        boolean hasApexLangFile = fileMap.keySet().stream().filter(Objects::nonNull).anyMatch(this::isAPEXLangFile);
        if (!hasApexLangFile) {
            // Zero positions and empty strings are used because this error belongs to no file or
            // line.
            errors.add(new APEXLangSyntaxError(0, 0, "Source input contains no APEXlang files.", 0, "", 0, 0, "",
                    APEXLangSyntaxError.ErrorType.NO_APEXLANG_FILES, null));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Works in two passes: it first groups each component by scope, type id, uniqueness rule and
     * the key list from createUniqueKey, then reports every component that shares a key list with
     * another one in the same group. For example, two components of the same type under the same
     * ancestor whose keys are both ["A"] each get a DUPLICATED_COMPONENT error.
     */
    private void checkUniqueness(List<Component> parsedComponents, List<APEXLangSyntaxError> errors) {

        Map<Component, Map<String, Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>>>> uniquenessParentScopeMap = new HashMap<>();
        Map<String, Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>>> uniquenessWorkspaceMap = new HashMap<>();

        // Collect components of each component type and map.
        for (Component component : parsedComponents) {
            // Types with no uniqueness rules, or with an empty array of rules, take no part in the
            // check.
            if (component.getComponentType().getCheckUniqueness() != null
                    && component.getComponentType().getCheckUniqueness().length != 0) {
                // There could be multiple scopes for the same component type.
                for (ComponentType.CheckUniqueness checkUniqueness : component.getComponentType().getCheckUniqueness()) {
                    // Workspace and instance scopes share one map keyed only by type id, so
                    // components of one type are compared across the whole input, whatever their
                    // parents.
                    if (checkUniqueness.getScope() != null
                            && (ComponentType.UniquenessScope.WORKSPACE.equals(checkUniqueness.getScope())
                                    || ComponentType.UniquenessScope.INSTANCE.equals(checkUniqueness.getScope()))) {
                        if (uniquenessWorkspaceMap.get(component.getTypeId()) == null) {
                            uniquenessWorkspaceMap.put(component.getTypeId(), new HashMap<>());
                        }
                        Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>> uniquenessCheckUniquenessMap = uniquenessWorkspaceMap
                                .get(component.getTypeId());
                        if (uniquenessCheckUniquenessMap.get(checkUniqueness) == null) {
                            uniquenessCheckUniquenessMap.put(checkUniqueness, new HashMap<>());
                        }

                        Map<List<String>, List<Component>> uniquenessPropertyValuesMap = uniquenessCheckUniquenessMap
                                .get(checkUniqueness);

                        List<String> unmodifiablePropertyValueList = component.createUniqueKey(checkUniqueness,
                                metametadata);
                        // A null key means the component cannot be keyed under this rule, so it is
                        // never counted as a duplicate for that rule.
                        if (unmodifiablePropertyValueList != null) {
                            if (uniquenessPropertyValuesMap.get(unmodifiablePropertyValueList) == null) {
                                uniquenessPropertyValuesMap.put(unmodifiablePropertyValueList, new ArrayList<>());
                            }

                            uniquenessPropertyValuesMap.get(unmodifiablePropertyValueList).add(component);
                        }
                    } else if (checkUniqueness.getScopeComponentTypeId() != null) {
                        Component ancestor = APEXLangCompilerUtils.findAncestorComponent(component,
                                checkUniqueness.getScopeComponentTypeId());
                        // The found ancestor's type id is compared again, and components whose
                        // returned ancestor is of another type are skipped for this rule.
                        if (ancestor.getTypeId().equals(checkUniqueness.getScopeComponentTypeId())) {
                            if (uniquenessParentScopeMap.get(ancestor) == null) {
                                uniquenessParentScopeMap.put(ancestor, new HashMap<>());
                            }
                            Map<String, Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>>> uniquenessComponentTypeMap = uniquenessParentScopeMap
                                    .get(ancestor);
                            if (uniquenessComponentTypeMap.get(component.getTypeId()) == null) {
                                uniquenessComponentTypeMap.put(component.getTypeId(), new HashMap<>());
                            }

                            Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>> uniquenessCheckUniquenessMap = uniquenessComponentTypeMap
                                    .get(component.getTypeId());
                            if (uniquenessCheckUniquenessMap.get(checkUniqueness) == null) {
                                uniquenessCheckUniquenessMap.put(checkUniqueness, new HashMap<>());
                            }

                            Map<List<String>, List<Component>> uniquenessPropertyValuesMap = uniquenessCheckUniquenessMap
                                    .get(checkUniqueness);

                            List<String> unmodifiablePropertyValueList = component.createUniqueKey(checkUniqueness,
                                    metametadata);
                            if (unmodifiablePropertyValueList != null) {
                                if (uniquenessPropertyValuesMap.get(unmodifiablePropertyValueList) == null) {
                                    uniquenessPropertyValuesMap.put(unmodifiablePropertyValueList, new ArrayList<>());
                                }

                                uniquenessPropertyValuesMap.get(unmodifiablePropertyValueList).add(component);
                            }
                        }
                    }
                }
            }
        }

        // Makes sure a component is reported only once, even when it collides under several rules
        // or under both the parent and the workspace scope.
        Set<Component> duplicatedFound = new HashSet<>();
        for (Map<String, Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>>> uniquenessComponentTypeMap : uniquenessParentScopeMap
                .values()) {
            for (Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>> uniquenessPropertyCountMap : uniquenessComponentTypeMap
                    .values()) {
                for (Map<List<String>, List<Component>> uniquenessPropertyValuesMap : uniquenessPropertyCountMap
                        .values()) {
                    for (Map.Entry<List<String>, List<Component>> componentListForUniquenessCheckEntry : uniquenessPropertyValuesMap
                            .entrySet()) {
                        List<Component> componentListForUniquenessCheck = componentListForUniquenessCheckEntry
                                .getValue();
                        // A group with a single component is unique; from two up, every member of
                        // the group is reported, not only the later ones.
                        if (componentListForUniquenessCheck.size() > 1) {
                            for (Component duplicatedComponent : componentListForUniquenessCheck) {
                                if (!duplicatedFound.contains(duplicatedComponent)) {
                                    String propertyList = String.join("\n",
                                            componentListForUniquenessCheckEntry.getKey());

                                    errors.add(new APEXLangSyntaxError(duplicatedComponent,
                                            "Duplicated component within parent scope. For properties: \n"
                                                    + propertyList,
                                            APEXLangSyntaxError.ErrorType.DUPLICATED_COMPONENT));
                                    duplicatedFound.add(duplicatedComponent);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs after the parent-scope pass, so a component already reported there gets no second
        // error here.
        for (Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>> uniquenessCheckUniquenessMap : uniquenessWorkspaceMap
                .values()) {
            for (Map<List<String>, List<Component>> uniquenessPropertyValuesMap : uniquenessCheckUniquenessMap
                    .values()) {
                for (Map.Entry<List<String>, List<Component>> componentListForUniquenessCheckEntry : uniquenessPropertyValuesMap
                        .entrySet()) {
                    List<Component> componentListForUniquenessCheck = componentListForUniquenessCheckEntry.getValue();
                    if (componentListForUniquenessCheck.size() > 1) {
                        for (Component duplicatedComponent : componentListForUniquenessCheck) {
                            if (!duplicatedFound.contains(duplicatedComponent)) {
                                String propertyList = String.join("\n",
                                        componentListForUniquenessCheckEntry.getKey());
                                errors.add(new APEXLangSyntaxError(duplicatedComponent,
                                        "Duplicated component within parent scope. For properties: \n" + propertyList,
                                        APEXLangSyntaxError.ErrorType.DUPLICATED_COMPONENT));
                                duplicatedFound.add(duplicatedComponent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the two subscription placeholders in the pre-import SQL with quoted literals taken
     * from deploymentInfo, or with the bare word null when a value is absent. The keys it uses are
     * removed from the caller's map. A null preImportSql is returned as null.
     */
    private String modifyPreImportSql(String preImportSql, Map<String, DeploymentValue> deploymentInfo) {
        String updatedPreImportSql = preImportSql;
        if (updatedPreImportSql != null) {
            // These defaults are unquoted, so a missing value ends up as SQL null and not as the
            // string 'null'.
            String subscriptionMasterAppIds = "null";
            String subscriptionMode = "null";

            // values for the :subscription_master_app_ids & :subscription_installation_mode
            // placeholders in the pre-import SQL
            if (deploymentInfo != null) {
                DeploymentValue masterAppsValue = deploymentInfo.get("subscription.masterApps");
                if (masterAppsValue != null && masterAppsValue.getRawValue() != null) {
                    // escape quotes so the value stays a single SQL string literal
                    subscriptionMasterAppIds = "'" + masterAppsValue.getRawValue().toString().replace("'", "''") + "'";
                    // The entry is removed so it is not applied again as an ordinary deployment
                    // override; this changes the map the caller passed in.
                    deploymentInfo.remove("subscription.masterApps");
                }

                DeploymentValue modeValue = deploymentInfo.get("subscription.mode");
                if (modeValue != null && modeValue.getRawValue() != null) {
                    subscriptionMode = "'" + modeValue.getRawValue().toString().replace("'", "''") + "'";
                    deploymentInfo.remove("subscription.mode");
                }
            }

            // String.replace swaps every occurrence, so a placeholder that appears several times
            // is filled everywhere.
            updatedPreImportSql = updatedPreImportSql.replace(":subscription_master_app_ids", subscriptionMasterAppIds);
            updatedPreImportSql = updatedPreImportSql.replace(":subscription_installation_mode", subscriptionMode);
        }
        return updatedPreImportSql;
    }

    /***
     * Compile the input source with default version metadata and context
     *
     * @param fileMap        compilation sources as file list
     * @param deploymentInfo provider for custom deployment info
     * @param appCtx         compilation context
     * @return compilation result. never null.
     */
    public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap,
            Map<String, DeploymentValue> deploymentInfo, APEXLangCompilerContext appCtx) {
        // The pre- and post-import SQL come straight from the metametadata, with no manifest
        // values applied.
        return compile(fileMap, appCtx, deploymentInfo, getMetametadata().getPreImport(),
                getMetametadata().getPostImport());

    }

    @Deprecated
    public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext appCtx) {
        // A default manifest is used when no key ends with MANIFEST_FILENAME; if several keys
        // match, the last one iterated wins.
        APEXLangManifest manifest = new APEXLangManifest();
        for (String filename : fileMap.keySet()) {
            if (filename.endsWith(MANIFEST_FILENAME)) {
                try {
                    String manifestFile = fileMap.get(filename).getContentString();
                    ObjectMapper mapper = new ObjectMapper();
                    // Jackson maps the JSON text onto APEXLangManifestObject; a malformed manifest
                    // raises an IOException that is rethrown unchecked, so this overload aborts
                    // and returns no result.
                    APEXLangManifestObject manifestObject = mapper.readValue(manifestFile,
                            APEXLangManifestObject.class);
                    String importStatement = metametadata.getPreImport();
                    String endStatement = getMetametadata().getPostImport();
                    manifest = new APEXLangManifest(manifestObject.getApex_version(), manifestObject.getApi_version(),
                            manifestObject.getApp_id(), manifestObject.getDefault_id_offset(),
                            manifestObject.getDefault_owner(), manifestObject.getWorkspace_id(), importStatement,
                            endStatement, filename);

                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        // Deployment info is passed as null, so both subscription placeholders in the generated
        // import SQL become null.
        return compile(fileMap, appCtx, null, manifest.getImportPlSQL(Transpiler.getCentralThemeAppId(appCtx)), manifest.getEndPlSQL());
    }

    /***
     * Compile the input source and using default version metadata context and
     * deployment info default values
     *
     * @param zip single source zip file as input stream
     * @return compilation report
     */
    public APEXLangCompilationResult compile(InputStream zip) throws Exception {
        // FileLoader turns the zip entries into the file map, and any read failure is passed on to
        // the caller as a checked exception.
        Map<String, APEXAppFile> fileMap = new FileLoader().getFilesFromZipInputStream(zip);
        return compile(fileMap);
    }

    /***
     * Compile the input source with default version metadata and context
     *
     * @param zip            single source zip file as input stream
     * @param deploymentInfo provider for custom deployment info
     * @return compilation report
     */
    public APEXLangCompilationResult compile(InputStream zip, Map<String, DeploymentValue> deploymentInfo)
            throws Exception {
        Map<String, APEXAppFile> fileMap = new FileLoader().getFilesFromZipInputStream(zip);
        return compile(fileMap, deploymentInfo);
    }

    /***
     * Compile the input source and using default version metadata context and
     * deployment info default values
     *
     * @param source ApexLang single source as String
     * @return compilation report
     */
    public APEXLangCompilationResult compile(String source) {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        // The single source gets a synthetic name, "file" plus the extension taken from the
        // metametadata, so ensureContainsApexLangFile can recognise it; getBytes uses the platform
        // default charset.
        fileMap.put("file" + APEXLangCompilerUtils.getFileNameExtension(getMetametadata()),
                new APEXAppFile(source.getBytes()));
        return compile(fileMap);
    }

    /***
     * Compile the input source and using default version metadata context and given
     * deployment info
     *
     * @param source         ApexLang single source as String
     * @param deploymentInfo provider for custom deployment info
     * @return compilation report
     */
    public APEXLangCompilationResult compile(String source, Map<String, DeploymentValue> deploymentInfo) {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        fileMap.put("file" + APEXLangCompilerUtils.getFileNameExtension(getMetametadata()),
                new APEXAppFile(source.getBytes()));
        return compile(fileMap, deploymentInfo);
    }

    /***
     * Compile the input source and using default version metadata context and
     * deployment info default values
     *
     * @param source APEXAppFile single source
     * @return compilation report
     */
    public APEXLangCompilationResult compile(APEXAppFile source) {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        // Same synthetic filename as the String overloads, so compiling the same text through
        // either path gives the same file key.
        fileMap.put("file" + APEXLangCompilerUtils.getFileNameExtension(getMetametadata()), source);
        return compile(fileMap);
    }

    /***
     * Compile the input source and using default version metadata context and
     * given deployment info
     *
     * @param source         APEXAppFile single source
     * @param deploymentInfo provider for custom deployment info
     * @return compilation report
     */
    public APEXLangCompilationResult compile(APEXAppFile source, Map<String, DeploymentValue> deploymentInfo) {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        fileMap.put("file" + APEXLangCompilerUtils.getFileNameExtension(getMetametadata()), source);
        return compile(fileMap, deploymentInfo);
    }

    /***
     * Compile the given source code with default version metadata.
     * <p>
     * Compilation result may include empty components list.
     *
     * @param fileMap compilation sources as file list
     * @return compilation result. never null.
     */
    public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap) {
        // The context is looked up from the file map and deployment info is null, so the
        // subscription placeholders resolve to SQL null.
        APEXLangCompilerContext appCtx = this.getCompilerContext(fileMap);
        return compile(fileMap, null, appCtx);
    }

    /**
     * Compile the input source with default version metadata
     * 
     * @param fileMap        compilation sources as file list
     * @param deploymentInfo provider for custom deployment info
     * @return compilation result
     */
    public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap,
            Map<String, DeploymentValue> deploymentInfo) {
        // Same as compile(fileMap) except that the given deployment info feeds the placeholders
        // and overrides.
        APEXLangCompilerContext appCtx = this.getCompilerContext(fileMap);
        return compile(fileMap, deploymentInfo, appCtx);
    }

    /**
     * Creates a new compiler instance for the given metametadata, central themes
     * and native plugins.
     * 
     * @param metametadata metametadata to use
     * @param centralThemes central themes to use
     * @param nativePlugins nativePlugins to use
     * @return new compiler instance
     */
    public static APEXLangCompiler getCustomInstance(Metametadata metametadata,
            Map<String, APEXLangCompilerContext> centralThemes, APEXLangNativePluginsCentralThemesLoader nativePlugins) {
        // A fresh instance that is not stored in instanceMap, so each call builds its maps again.
        APEXLangCompiler newInstance = new APEXLangCompiler();
        newInstance.setVersion("test-instance");
        // Must come first: the genealogy, filename and relation maps below are all derived from
        // this metametadata.
        newInstance.setMetametadata(metametadata);
        newInstance.componentTypeGeneaolgy = buildComponentTypeGenealogyMap(metametadata);
        newInstance
                .setFilenameComponentTypeMap(FilePathComponentType.loadFilenameComponentTypeMap(newInstance.getMetametadata()));
        newInstance.setComponentTypeOneToOneRelationship(APEXLangCompilerUtils.getRelationComponents(newInstance.getMetametadata()));
        newInstance.setCentralThemes(centralThemes);
        newInstance.setPluginsLoader(nativePlugins);

        return newInstance;
    }

    /**
     * Gets a compiler instance for the default version.
     * 
     * @return compiler instance for the default version
     */
    public static APEXLangCompiler getInstance() {
        // Delegates with the default version key from supportedVersions.
        return getInstance(DEFAULT_COMPILER_VERSION);
    }

}
