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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Level;
import oracle.apexlang.antlr.APEXLangLexer;
import oracle.apexlang.antlr.APEXLangParser;
import oracle.apexlang.core.APEXLangCentralThemeLoader;
import oracle.apexlang.core.APEXLangErrorListener;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangFileWriter;
import oracle.apexlang.core.DeploymentFileProperty;
import oracle.apexlang.core.RawComponent;
import oracle.apexlang.core.SortedFilePaths;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.MetametadataParser;
import oracle.apexlang.metametadata.PropertyType;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import oracle.apexlang.core.APEXLangDataType;
import oracle.apexlang.core.APEXLangDataTypeFactory;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.ComponentPlugin;
import oracle.apexlang.core.Range;
import oracle.apexlang.core.RawParameter;
import java.util.regex.Matcher;
import oracle.apexlang.core.APEXLangArrayDataType;
import oracle.apexlang.core.APEXLangReferenceDataType;
import oracle.apexlang.core.APEXLangStringDataType;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangValidationException;
import oracle.apexlang.core.Location;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.core.Position;
import oracle.apexlang.metametadata.ComponentType.ApiParameter;
import oracle.apexlang.metametadata.ComponentType.ComponentProperty;
import oracle.apexlang.metametadata.ComponentType.DependingOn;
import oracle.apexlang.metametadata.ComponentType.LOVScope;
import oracle.apexlang.metametadata.ComponentType.Parents;
import java.util.Map.Entry;
import oracle.apexlang.core.APEXLangIntegerDataType;
import oracle.apexlang.core.APEXLangMissingRequiredPropertyError;
import oracle.apexlang.core.APEXLangSyntaxError.ErrorType;
import oracle.apexlang.core.APEXLangWarning.WarningType;
import oracle.apexlang.core.ComponentPlugin.CustomAttribute;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import oracle.apexlang.core.APEXLangSuggestionProvider;

/**
 * APEXLang compiler, transpiling Oracle APEX applications.
 *
 * Holds the metametadata and plugin loader shared by all calls; addParameterIntoComponent only
 * reads them, apart from installing plugins and defaults on the component passed in.
 *
 * Holds no per-call state apart from the metametadata field, so each method works only on the
 * components and context passed to it.
 *
 * Source code compiler for the APEX language, driven by the Metametadata.
 */
public class APEXLangCompiler {

    /**
     * Receives soft-error warnings in place of syntax errors when LOV validation runs with
     * ignoreErrors set.
     */
    private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());
    
    /**
     * Type ids given lenient handling: an unknown child of such a type is only logged, and
     * components of such a type are built with ignoreErrors set. Set.of() makes the set immutable,
     * so it cannot be extended at run time.
     */
    public static final Set<String> componentTypesIgnoreErrors = Set.of();
    /**
     * Components whose type id is in this set are dropped right after parsing, before any
     * reference resolution or validation; while it is empty that filter keeps every component.
     */
    public static final Set<String> componentTypesPLSQLWrong = Set.of();

    /**
     * Source of component types, properties and property types for every lookup in this class.
     *
     * Source of every lookup in this class: component types, properties, property types, groups
     * and plugin property ids, all keyed by id strings.
     *
     * Metadata model consulted for LOV definitions, property types, groups and plugin property
     * ids. It is read both directly and through getMetametadata().
     *
     * Source of component type, property and property type definitions for every lookup below; the
     * methods read it without a null check, so it must be set before any of them runs.
     *
     * Model that every lookup in this class resolves against; component type, property and
     * property type ids taken from components are used as keys into its maps, so those ids are
     * expected to be present.
     *
     * Supplies component types and properties to the file sorter, the external-file lookups and
     * the data types built for file contents.
     *
     * Source of component types, properties and the page mapping; every method reads it, directly
     * or through getMetametadata().
     *
     * Source of the component types, defaults and the pre/post-import SQL; getCustomInstance
     * builds the derived maps below from it.
     */
    private Metametadata metametadata;
    /**
     * Maps each Property object back to its id key from the metametadata; when two ids hold equal
     * properties, the one iterated later replaces the earlier.
     *
     * Maps a Property object back to its string id, which the deprecated Property-based overloads
     * need to index the component type's property map.
     */
    private Map<Property, String> inversePropertyIdMap;
    /**
     * Supplies native plugin types and the central theme plugin maps; most uses below check it for
     * null first, so plugin suggestions still work without it.
     */
    private APEXLangNativePluginsCentralThemesLoader pluginsLoader;
    /**
     * Keyed by application id; getAppCtxData accepts a plain string theme subscription only when
     * its application id is a key of this map.
     */
    // NOPMD
    /**
     * Central theme contexts keyed by String, injected through getCustomInstance.
     */
    private Map<String, APEXLangCompilerContext> centralThemes;
    /**
     * Maps a component type id to its possible one-to-one relations. It is read for every
     * component built, and a missing id passes null to the Component constructor.
     *
     * Built by APEXLangCompilerUtils.getRelationComponents from the metametadata and keyed first
     * by a String, then by another String.
     */
    private Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship;
    /**
     * Passed unchanged to SortedFilePaths so it can match file paths to component types.
     *
     * Filled from FilePathComponentType.loadFilenameComponentTypeMap, so it matches whatever
     * metametadata was set when it was built.
     */
    private Map<String, FilePathComponentType> filenameComponentTypeMap;
    // child -> <parent,parent data>
    /**
     * Maps a parent component type id to the child component type ids it may hold, each with a
     * Parent rule carrying min/max counts, a depending-on condition and a one-to-one flag. While
     * this is null, checkChildComponents does nothing.
     */
    private Map<String, Map<String, ComponentType.Parent>> childComponentParents;
    // child -> ordered parents
    /**
     * Maps a component type id to its list of ancestor component types, handed to each new
     * Component alongside the relation map.
     *
     * Read by component type id to give each implicitly created file component its type chain.
     *
     * Built only by buildComponentTypeGenealogyMap from the metametadata; it must be rebuilt if
     * the metametadata changes.
     */
    private Map<String, List<ComponentType>> componentTypeGenealogy;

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
     * Matches a bare file name: p or P, digits, an optional single hyphen or underscore, then an
     * alias with no dot, ending in lowercase .apx. For "p10-home.apx", group 1 is "10" and group 2
     * is "home"; for "P0042.apx", group 2 is the empty string.
     *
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

    /**
     * Taken from APEXLangCompilerUtils so multiline text blocks are matched the same way as in the
     * shared helpers; group 1 of a match is the language annotation.
     */
    // Multi Line Text terminator regex
    private static Pattern MLT_REGEX = APEXLangCompilerUtils.MLT_REGEX;
    /**
     * Group 1 of a match is the key and group 2 the value; their offsets inside the token text
     * give the key and value ranges of the new parameter.
     */
    // basic key value parser regex
    private final Pattern KEY_VALUE_REGEX = APEXLangCompilerUtils.KEY_VALUE_REGEX;

    /**
     * Holds one compiler per resolved version string and is shared across threads; entries are
     * only added, never removed.
     *
     * Thread-safe map of compiler instances keyed by String; getCustomInstance never adds to it.
     */
    private static Map<String, APEXLangCompiler> instanceMap = new ConcurrentHashMap<>();
    /**
     * Version key used when the caller passes null or a version missing from supportedVersions.
     */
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
                DeploymentValue masterAppsValue = deploymentInfo.get(DeploymentFileProperty.SUBSCRIPTION_MASTER_APPS_JSON_PROPERTY_PATH);
                if (masterAppsValue != null && masterAppsValue.getRawValue() != null) {
                    // escape quotes so the value stays a single SQL string literal
                    subscriptionMasterAppIds = "'" + masterAppsValue.getRawValue().toString().replace("'", "''") + "'";
                    // The entry is removed so it is not applied again as an ordinary deployment
                    // override; this changes the map the caller passed in.
                    deploymentInfo.remove(DeploymentFileProperty.SUBSCRIPTION_MASTER_APPS_JSON_PROPERTY_PATH);
                }

                DeploymentValue modeValue = deploymentInfo.get(DeploymentFileProperty.SUBSCRIPTION_MODE_JSON_PROPERTY_PATH);
                if (modeValue != null && modeValue.getRawValue() != null) {
                    subscriptionMode = "'" + modeValue.getRawValue().toString().replace("'", "''") + "'";
                    deploymentInfo.remove(DeploymentFileProperty.SUBSCRIPTION_MODE_JSON_PROPERTY_PATH);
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
        newInstance.componentTypeGenealogy = buildComponentTypeGenealogyMap(metametadata);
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

	/**
	 * Resolves the version first, so getInstance(null) and getInstance("x"), when "x" is not in
	 * supportedVersions, both use "default" and return the same cached instance; the unsupported
	 * case is logged as a warning.
	 */
	public static APEXLangCompiler getInstance(String version) {
		String targetVersion = version;
		if (targetVersion == null) {
			targetVersion = DEFAULT_COMPILER_VERSION;
		}
		if (!supportedVersions.containsKey(targetVersion)) {
			LOGGER.log(Level.WARNING,
					"Unsupported APEXlang Compiler Version " +
							targetVersion + ", falling back to default");
			targetVersion = DEFAULT_COMPILER_VERSION;
		}
		APEXLangCompiler instance = instanceMap.get(targetVersion);
		// The unlocked lookup serves the common case; the class lock together with computeIfAbsent
		// ensures the costly build runs at most once per version, even when threads race on a
		// first call.
		if (instance == null) {
			synchronized (APEXLangCompiler.class) {
				// The lambda needs an effectively final variable, and targetVersion is reassigned
				// above, so its value is copied here.
				String computedVersion = targetVersion;
				instance = instanceMap.computeIfAbsent(computedVersion, k -> {
					// The same zip resource name is read three times: once for the metametadata,
					// once for central themes and once for native plugins.
					String resourceFileName = supportedVersions.get(computedVersion);
					Metametadata metametadata = new MetametadataParser(resourceFileName).getMetametadata();

					Map<String, Map<String, APEXAppFile>> centralThemesApxFiles = getCentralThemeApps(
							resourceFileName);
					Map<String, APEXAppFile> nativePluginsApxFiles = getNativePluginsSourceCode(resourceFileName);

					return getInstance(metametadata, centralThemesApxFiles, nativePluginsApxFiles, computedVersion);
				});
			}
		}
		return instance;
	}

	/**
	 * Use to inject Metametadata. Useful for Unit testing.
	 *
	 * @param metametadata
	 * @param centralThemesApxFiles
	 * @param nativePluginsApxFiles
	 * @param version
	 * @return new compiler instance built from the given metametadata
	 */
	protected static APEXLangCompiler getInstance(Metametadata metametadata, // NOSONAR
			Map<String, Map<String, APEXAppFile>> centralThemesApxFiles,
			Map<String, APEXAppFile> nativePluginsApxFiles,
			String version) {
		// Order matters: setMetametadata must run first, because the maps below read
		// getMetametadata(). The two loaders receive this instance while it is still being built,
		// so any field they read has to be set above them.
		APEXLangCompiler newInstance = new APEXLangCompiler();
		newInstance.setVersion(version);
		newInstance.setMetametadata(metametadata);
		newInstance.childComponentParents = buildChildComponentParents(metametadata);
		newInstance.componentTypeGenealogy = buildComponentTypeGenealogyMap(metametadata);
		newInstance.setFilenameComponentTypeMap(FilePathComponentType.loadFilenameComponentTypeMap(
				newInstance.getMetametadata()));
		newInstance
				.setComponentTypeOneToOneRelationship(
						APEXLangCompilerUtils.getRelationComponents(newInstance.getMetametadata()));
		newInstance.setPluginsLoader(
				new APEXLangNativePluginsCentralThemesLoader(newInstance, nativePluginsApxFiles,
						centralThemesApxFiles));
		newInstance.setCentralThemes(
				new APEXLangCentralThemeLoader(newInstance, centralThemesApxFiles).getCentralThemes());
		return newInstance;
	}

	/**
	 * Decides if a file contains APEX lang
	 *
	 * @param path file path
	 * @return true if the path has the APEXLang file extension
	 */
	public boolean isAPEXLangFile(String path) {
		return APEXLangCompilerUtils.isAPEXLangFile(path, metametadata);
	}

	/**
	 * Decides if a file contains APEX lang
	 *
	 * @param path
	 * @param metametadata
	 * @return true if path contains APEXLang file, false otherwise
	 */
	@Deprecated
	public static boolean isAPEXLangFile(String path, Metametadata metametadata) {
		// True only for a non-null path ending in the metametadata's file name extension; a null
		// path gives false.
		return !(path == null || !path.endsWith(APEXLangCompiler.getFileNameExtension(metametadata)));
	}

	/**
	 * 
	 * @param metametadata
	 * @return file extension for "filenames" as used internally
	 */
	@Deprecated
	public static String getFileNameExtension(Metametadata metametadata) {
		return APEXLangCompilerUtils.getFileNameExtension(metametadata);
	}

	public void setFilenameComponentTypeMap(Map<String, FilePathComponentType> filenameComponentTypeMap) {
		this.filenameComponentTypeMap = filenameComponentTypeMap;
	}

	/**
	 * processes load scripts and returns APEXLangSyntaxError modified (if ApexLangSyntaxError)
	 *
	 * @param output plsql from script execution
	 * @return APEXLangSyntaxError
	 */
	@Deprecated
	public static APEXLangSyntaxError parsePLSQLError(String output) {
		// Wraps the raw PL/SQL output in an exception and passes no PL/SQL source text.
		return Transpiler.processImportError(new APEXLangException(output), (String) null);
	}

	/**
	 * Parse import error and generate an APEXLangSyntaxError error message.
	 * 
	 * @param exception exception thrown during import or execution
	 * @param result APEXLang compilation result
	 * @return error
	 */
	@Deprecated
	public static APEXLangSyntaxError processImportError(Exception exception, APEXLangCompilationResult result) {
		return Transpiler.processImportError(exception, result);
	}

	/**
	 * Parse import error and generate an APEXLangSyntaxError error message.
	 * 
	 * @param exception exception thrown during import or execution
	 * @param plsql PL/SQL from which error originated
	 * @return error
	 */
	public static APEXLangSyntaxError processImportError(Exception exception, String plsql) {
		return Transpiler.processImportError(exception, plsql);
	}

	/**
	 * Load the native plugin files of the given resource zip into memory
	 *
	 * @param resourceFileName name of the zip resource
	 */
	private static Map<String, APEXAppFile> getNativePluginsSourceCode(String resourceFileName) {
		// Stays an empty immutable map only if the try block does not reach the assignment below.
		Map<String, APEXAppFile> pluginsInZip = Map.of();
		try (InputStream input = APEXLangCompiler.class.getClassLoader().getResourceAsStream(resourceFileName)) {
			// Keeps files whose last segment has no dots before an ".apx" or ".apex" ending,
			// either directly under native-plugins or in any subfolder of it.
			List<String> filters = List.of("^apexlangmeta/native-plugins/.*/[^/.]*[.]ape?x$",
					"^apexlangmeta/native-plugins/[^/.]*[.]ape?x$");
			pluginsInZip = new FileLoader().getFilesFromZipInputStream(input, filters);
		} catch (IOException e) {
			// Rethrown unchecked so it can leave the computeIfAbsent lambda in getInstance, which
			// cannot throw checked exceptions.
			throw new UncheckedIOException(e);
		}

		return getNativePluginsSourceCode(pluginsInZip);
	}

	/**
	 * Drops the first two path segments to form the key. For example,
	 * "apexlangmeta/native-plugins/foo/bar.apx" splits into four chunks and becomes "foo/bar.apx".
	 * A null map gives an empty result, and when two paths share the same remainder, the one
	 * iterated later wins.
	 */
	protected static Map<String, APEXAppFile> getNativePluginsSourceCode(Map<String, APEXAppFile> pluginsInZip) {
		Map<String, APEXAppFile> source = new HashMap<>();
		if (pluginsInZip != null) {
			Set<String> paths = new HashSet<>(pluginsInZip.keySet());

			for (String path : paths) {
				String[] chunks = path.split("\\/");
				String[] subChunks = Arrays.copyOfRange(chunks, 2, chunks.length);
				String filename = String.join("/", subChunks);
				APEXAppFile content = pluginsInZip.get(path);
				source.put(filename, content);
			}
		}
		return source;
	}

	/**
	 * Load the central theme app files of the given resource zip into memory
	 *
	 * @param resourceFileName name of the zip resource
	 */
	private static Map<String, Map<String, APEXAppFile>> getCentralThemeApps(String resourceFileName) {
		Map<String, APEXAppFile> allApxFilesInZip = Map.of();
		try (InputStream input = APEXLangCompiler.class.getClassLoader().getResourceAsStream(resourceFileName)) {
			// Only ".apx" or ".apex" files at least one folder below central-themes pass the
			// filter, so every kept path has at least four segments.
			List<String> filters = Collections.singletonList("^apexlangmeta/central-themes/.*/[^/.]*[.]ape?x$");
			allApxFilesInZip = new FileLoader().getFilesFromZipInputStream(input, filters);

		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		return getCentralThemeApps(allApxFilesInZip);
	}

	/**
	 * Groups files by the third path segment, the delivery name. For example,
	 * "apexlangmeta/central-themes/themeA/pages/p1.apx" goes into the map for "themeA" under the
	 * key "pages/p1.apx". Each entry is removed from fileMap as it is moved, so a non-empty
	 * fileMap must be mutable and ends up empty.
	 */
	protected static Map<String, Map<String, APEXAppFile>> getCentralThemeApps(Map<String, APEXAppFile> fileMap) {
		Map<String, Map<String, APEXAppFile>> deliveredApps = new HashMap<>();

		// organize in a nested map by delivery name (Map<Delivery name, Map<filename,
		// file>>)
		Set<String> paths = new HashSet<>(fileMap.keySet());
		for (String path : paths) {
			// chunks[2] assumes at least three segments, which the central-themes filter
			// guarantees for paths read from the zip.
			String[] chunks = path.split("\\/");

			Map<String, APEXAppFile> appMap = deliveredApps.get(chunks[2]);
			if (appMap == null) {
				appMap = new HashMap<>();
				deliveredApps.put(chunks[2], appMap);
			}

			// Everything after the delivery name, joined back with "/", becomes the file's key
			// within that delivery.
			String filename = String.join("/", Arrays.copyOfRange(chunks, 3, chunks.length));

			appMap.put(filename, fileMap.remove(path));
		}
		return deliveredApps;
	}

	/**
	 * Writes the starter app files of the given compiler version
	 * 
	 * @param version APEXLang compiler version
	 * @param outputPath path to write the files into
	 * @param appNameOverride app name
	 * @param appAliasOverride app alias
	 * @param parsingSchemaOverride parsing schema
	 * @throws IOException if unable to read from the zip resource or to write the files
	 */
	public static void writeStarterAppFiles(String version, String outputPath,
			String appNameOverride, String appAliasOverride, String parsingSchemaOverride)
			throws IOException {
		// Unlike getInstance, the version is used as given, with no fallback to the default
		// version.
		if (!supportedVersions.containsKey(version)) {
			throw new IOException("Unable to write starter app files: unsupported APEXlang Compiler Version " + version);
		}
		try (InputStream input = APEXLangCompiler.class.getClassLoader()
				.getResourceAsStream(
						supportedVersions.get(version))) {

			List<String> filters = Collections.singletonList("^apexlangmeta/starter-app/.*$");
			// The starter-app prefix is passed together with the three override values for the
			// writer to apply.
			APEXLangFileWriter.writeStarterAppFilesFromZipInputStream(input, filters,
					"apexlangmeta/starter-app",
					outputPath, appNameOverride, appAliasOverride, parsingSchemaOverride);
		} catch (IOException e) {
			// Any IOException, whether from reading the resource or from writing, is rethrown with
			// this prefix on its message.
			throw new IOException("Unable to write starter app files: " + e.getMessage());
		}
	}

	/** Getter and setter area starts here. */


	/**
	 * Compiler version
	 */
	public String getVersion() {
		return version;
	}

	private void setVersion(String version) {
		this.version = version;
	}

	/***
	 * Sets the metametadata and builds the inverse property id map
	 */
	private void setMetametadata(Metametadata metametadata) {
		// The inverse map is rebuilt on every call, so it always matches the metametadata set
		// here.
		this.metametadata = metametadata;
		inversePropertyIdMap = new HashMap<>();
		for (Map.Entry<String, Property> propertyEntry : this.metametadata.getProperties()
				.entrySet()) {
			inversePropertyIdMap.put(propertyEntry.getValue(), propertyEntry.getKey());
		}
	}

	public Metametadata getMetametadata() {
		return metametadata;
	}

	/**
	 * @return Deployment file property metadata for the configured compiler version.
	 */
	public List<DeploymentFileProperty> getDeploymentFileProperties() {
		// Flattens every component property whose deployment file is marked changeable into one
		// DeploymentFileProperty. The result follows map iteration order, and missing metadata or
		// component types give an empty list.
		Metametadata metadata = getMetametadata();
		if (metadata == null) {
			return List.of();
		}

		Map<String, ComponentType> componentTypes = metadata.getComponentTypes();
		if (componentTypes == null || componentTypes.isEmpty()) {
			return List.of();
		}

		Map<String, Property> properties = metadata.getProperties();
		Map<String, Group> groups = metadata.getGroups();

		List<DeploymentFileProperty> deploymentProperties = new ArrayList<>();

		for (Map.Entry<String, ComponentType> componentEntry : componentTypes.entrySet()) {
			String componentTypeId = componentEntry.getKey();
			ComponentType componentType = componentEntry.getValue();
			if (componentType == null) {
				continue;
			}

			Map<String, ComponentType.ComponentProperty> componentProperties = componentType.getProperties();
			if (componentProperties == null || componentProperties.isEmpty()) {
				continue;
			}

			// Remains null when the component type has no name object.
			String componentTypeName = null;
			if (componentType.getName() != null) {
				componentTypeName = componentType.getName().getSingular();
			}

			for (Map.Entry<String, ComponentType.ComponentProperty> propertyEntry : componentProperties.entrySet()) {
				String propertyId = propertyEntry.getKey();
				ComponentType.ComponentProperty componentProperty = propertyEntry.getValue();
				if (componentProperty == null) {
					continue;
				}

				ComponentType.DeploymentFile deploymentFile = componentProperty.getDeploymentFile();
				// Boolean.TRUE.equals treats a null isChangable as false, so only an explicit true
				// is kept.
				if (deploymentFile == null || !Boolean.TRUE.equals(deploymentFile.getIsChangable())) {
					continue;
				}

				Property property = properties == null ? null : properties.get(propertyId);

				String propertyName = null;
				if (property != null) {
					propertyName = property.getName();
				}
				// The global property's name wins; the component-level property name is used only
				// when that name is null or empty.
				if ((propertyName == null || propertyName.isEmpty())
						&& componentProperty.getPropertyName() != null) {
					propertyName = componentProperty.getPropertyName();
				}
				// metametadata is the same object as the local metadata here; with no global
				// property, no type lookup takes place.
				PropertyType propertyType = property == null ? null
						: metametadata.getPropertyTypes().get(property.getType());

				// Falls back to "string" only when no property type is found; a found type
				// supplies its own data type, even a null one.
				String propertyDataType = "string";
				if (propertyType != null) {
					propertyDataType = propertyType.getDataType();
				}

				// The component-level group id takes precedence over the property's own group id.
				// The group name comes from the groups map, or else from the component property's
				// group name.
				String groupId = componentProperty.getGroupId();
				if (groupId == null && property != null) {
					groupId = property.getGroupId();
				}
				String propertyGroupName = null;
				Group group = groups == null || groupId == null ? null : groups.get(groupId);
				if (group != null) {
					propertyGroupName = group.getName();
				}
				if (propertyGroupName == null) {
					propertyGroupName = componentProperty.getGroupName();
				}

				ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();

				String apiParameterDataType = apiParameter == null ? null : apiParameter.getDataType();

				deploymentProperties.add(
						new DeploymentFileProperty(componentTypeId, componentTypeName, propertyId, propertyName,
								propertyGroupName, deploymentFile.getCompilerParameter(),
								deploymentFile.getPlsqlGetterApi(), propertyDataType, apiParameterDataType));
			}
		}

		return deploymentProperties;
	}
	
	/**
	 * @return {@link Metametadata#getBuildID() build ID} of the configured
	 *         compiler version
	 */
	public String getBuildID() {
		return metametadata.getBuildID();
	}

	private void setPluginsLoader(APEXLangNativePluginsCentralThemesLoader pluginsLoader) {
		this.pluginsLoader = pluginsLoader;
	}

	public APEXLangNativePluginsCentralThemesLoader getPluginsLoader() {
		return pluginsLoader;
	}

	/**
	 * object that represents the one to one lookups between component levels
	 */
	public Map<String, Map<String, ComponentRelation>> getComponentTypeOneToOneRelationship() {
		return componentTypeOneToOneRelationship;
	}

	public void setComponentTypeOneToOneRelationship(Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship) {
		this.componentTypeOneToOneRelationship = componentTypeOneToOneRelationship;
	}

	public Map<String, APEXLangCompilerContext> getCentralThemes() {
		return centralThemes;
	}

	public void setCentralThemes(Map<String, APEXLangCompilerContext> centralThemes) {
		this.centralThemes = centralThemes;
	}

	/**
	 * Reads the parameter, parses it and stores the interpreted (raw) components to the context.
	 *
	 * @param source
	 * @param filename
	 * @return parsed Components
	 */
	List<Component> readParameters(String source, String filename) {
		// These overloads start from a fresh context, an empty file map, no parent and an empty
		// SortedFilePaths, so no child files are read.
		return readParameters(source, filename, new ArrayList<>(), new ArrayList<>(), new APEXLangCompilerContext(),
				Map.of(), null, new SortedFilePaths(), false);
	}

	List<Component> readParameters(String source,
			String filename,
			List<APEXLangWarning> warnings,
			List<APEXLangSyntaxError> errors,
			boolean gettingContext) {
		return readParameters(source, filename, warnings, errors, new APEXLangCompilerContext(),
				Map.of(), null, new SortedFilePaths(), gettingContext);
	}

	List<Component> readParameters(String source,
			String filename,
			List<APEXLangWarning> warnings,
			List<APEXLangSyntaxError> errors) {
		return readParameters(source, filename, warnings, errors, new APEXLangCompilerContext(),
				Map.of(), null, new SortedFilePaths(), false);
	}

	/**
	 * Reads the parameters, parses them and stores the interpreted (raw) components to the context.
	 *
	 * @param source
	 * @param filename
	 * @param warnings
	 * @param errors
	 * @param compilerContext
	 * @param fileMap         - files by path, used to read the children files
	 * @param parentComponent - component at higher-level if within inner context
	 * @param sortedFilePaths - for recursive algorithm on provided directory/zip file structure
	 * @param gettingContext
	 * @return parsed Components
	 */
	List<Component> readParameters(String source,
			String filename,
			List<APEXLangWarning> warnings,
			List<APEXLangSyntaxError> errors,
			APEXLangCompilerContext compilerContext,
			Map<String, APEXAppFile> fileMap,
			// - component at higher-level if within inner context
			Component parentComponent,
			SortedFilePaths sortedFilePaths,
			boolean gettingContext) {
		// Within one context, a filename acts as the cache key for its parsed raw components.
		Collection<RawComponent> rawComponents;
		// clear for new version:
		compilerContext.getReferencablesMap().remove(filename);
		// On a cache hit, the source argument is ignored and no syntax errors are added again;
		// only conversion runs a second time.
		if (compilerContext.getRawComponents().containsKey(filename)) {
			rawComponents = compilerContext.getRawComponents().get(filename);

		} else {
			APEXLangErrorListener errorListener = new APEXLangErrorListener(filename);
			CharStream input = CharStreams.fromString(source);
			APEXLangLexer lexer = new APEXLangLexer(input);
			// Removing the default console listeners sends lexer and parser errors only to
			// errorListener, from which they are copied into errors.
			lexer.removeErrorListeners();
			lexer.addErrorListener(errorListener);
			CommonTokenStream tokens = new CommonTokenStream(lexer);
			APEXLangParser parser = new APEXLangParser(tokens);
			parser.removeErrorListeners();
			parser.addErrorListener(errorListener);
			APEXLangParser.ProgramContext tree = parser.program();
			errors.addAll(errorListener.getErrors());

			// A second pass over the parse tree builds the raw components and may report further
			// errors of its own.
			APEXLangListener listener = new APEXLangListener(filename);
			ParseTreeWalker walker = new ParseTreeWalker();
			walker.walk(listener, tree);

			if (listener.getErrors().size() > 0) {
				errors.addAll(listener.getErrors());
			}

			rawComponents = listener.getRawComponents();
			compilerContext.getRawComponents().put(filename, rawComponents);
		}

		// Runs for cached and newly parsed raw components alike, before every conversion.
		for (var rawComponent : rawComponents) {
			rawComponent.initPendingParameters();
		}

		List<Component> parsedComponents = convertRawComponentsToComponents(rawComponents,
				warnings, errors, filename, compilerContext, parentComponent, gettingContext);

		// The parent for child files is the first parsed component whose type id equals this
		// node's component type id, or null when none matches. Each child file is read with its
		// own SortedFilePaths node, so the recursion follows the tree to any depth.
		if (sortedFilePaths.getChildrenFiles().size() > 0) {
			Component parent = null;
			for (Component currComponent : parsedComponents) {
				if (currComponent.getTypeId().equals(sortedFilePaths.getComponentTypeId())) {
					parent = currComponent;
					break;
				}
			}
			for (SortedFilePaths childrenFilePath : sortedFilePaths.getChildrenFiles()) {
				String childrenFilename = childrenFilePath.getFilePath();
				List<Component> childrenComponents = readParameters(
						fileMap.get(childrenFilename).getContentString(),
						childrenFilename, warnings, errors,
						compilerContext, fileMap, parent, childrenFilePath, gettingContext);
				// Child components are registered under the child's filename before being merged
				// into this file's list.
				addComponentsToReferencablesContext(childrenComponents, childrenFilename, compilerContext);
				parsedComponents.addAll(childrenComponents);
			}
		}
		// ensure correct order of components in parsedComponents list based on their insert order
		parsedComponents = parsedComponents.stream().sorted(Comparator.comparing(Component::getInsertOrder)).toList();
		// Child components in this list pass through addComponent again, but only those declared
		// in this file become referencable under this filename.
		addComponentsToReferencablesContext(parsedComponents, filename, compilerContext);

		return parsedComponents;
	}

	private void addComponentsToReferencablesContext(List<Component> parsedComponents, String filename,
			APEXLangCompilerContext compilerContext) {
		// Nested as component type id, then external identifier, then components. Components that
		// share a type and identifier collect in one set, and a file without referencables gets no
		// entry.
		Map<String, Map<String, Set<Component>>> referencables = new HashMap<>();
		for (Component component : parsedComponents) {
			compilerContext.addComponent(component, metametadata);

			String externalIdentifier = component.getExternalIdentifier();
			// only components with an external identifier declared in this file are referencable
			if (externalIdentifier != null && filename.equals(component.getFilename())) {
				Map<String, Set<Component>> componentTypeDependencies = referencables.get(component.getTypeId());
				if (componentTypeDependencies == null) {
					componentTypeDependencies = new HashMap<>();
					referencables.put(component.getTypeId(), componentTypeDependencies);
				}

				if (!componentTypeDependencies.containsKey(externalIdentifier)) {
					componentTypeDependencies.put(externalIdentifier, new HashSet<>());
				}

				componentTypeDependencies.get(externalIdentifier).add(component);
			}
		}
		if (!referencables.isEmpty()) {
			compilerContext.getReferencablesMap().put(filename, referencables);
		}
	}

	/**
	 * Returns null when no type has this name or none fits. A single candidate is accepted
	 * unchecked only at top level. Otherwise the first candidate in iteration order that matches
	 * the file path or parent wins, and after that one that matches a related component of the
	 * parent. The returned parent may therefore be a related component rather than
	 * parentComponent.
	 */
	private ComponentFoundResult findComponentForName(RawComponent rawComponent, Component parentComponent) {
		Collection<String> candidates = APEXLangCompilerUtils.findComponentsWithName(rawComponent.getComponentTypeName(),
				metametadata);
		// no candidates
		if (candidates.size() == 0) {
			return null;
		}
		// a single candidate at top level - no more processing is required
		if (candidates.size() == 1 && parentComponent == null) {
			return new ComponentFoundResult(candidates.iterator().next(), null);
		}

		for (String componentTypeId : candidates) {
			ComponentType componentType = getMetametadata().getComponentTypes().get(componentTypeId);

			// Case 1: the candidate matches the file name or the parent component in the context
			if (matchCandidateWithComponentType(componentTypeId, rawComponent.getFilename(), parentComponent,
					componentType)) {
				return new ComponentFoundResult(componentTypeId, parentComponent);
			}

			// Case 2: the candidate matches one of the related components of the current parent
			Collection<Component> relatedComponents = parentComponent != null ? parentComponent.getRelatedComponentsFound() : new ArrayList<>();
			for (Component relatedComponent : relatedComponents) {
				if (matchCandidateWithComponentType(componentTypeId, rawComponent.getFilename(), relatedComponent,
						componentType)) {
					return new ComponentFoundResult(componentTypeId, relatedComponent);
				}
			}
		}

		return null;
	}

	/**
	 * Pairs the resolved component type id with the parent the component is attached to. That
	 * parent is set after construction and may differ from the parent found through the raw tree.
	 *
	 * Pairs the chosen type id with the component that actually acts as its parent, which may be
	 * null at top level.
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
	 * Without a parent, the match is on the file path. With a parent, the candidate must declare a
	 * parent type, so a type without a declared parent never matches inside an inner context.
	 */
	private boolean matchCandidateWithComponentType(String componentTypeId, String filename, Component parentComponent,
			ComponentType componentType) {
		if (parentComponent == null) {
			if (APEXLangCompilerUtils.matchCandidateWithFilename(filename, componentType.getFilePath(),
					metametadata)) {
				return true;
			}
		} else if (componentType.getParent() != null) {
			boolean match = isValidParent(parentComponent, componentType);
			if (match) {
				return true;
			}
		}
		return false;
	}

	private boolean isValidParent(Component parentComponent, ComponentType componentType) {
		// The declared parent type id must equal the parent component's type id exactly.
		boolean isValid = componentType.getParent().getComponentTypeId().equals(parentComponent.getTypeId());
		// we don't get beyond this point if the component type does not match
		if (!isValid) {
			return isValid;
		}

		// When the parent declaration has a depending-on rule, that rule alone decides validity
		// once the types match.
		if (componentType.getParent().getDependingOn() != null) {
			isValid = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
					parentComponent,
					componentType.getParent().getDependingOn(), metametadata);
		}

		return isValid;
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
					Component component = new Component(componentOneToOneId, componentType, componentType.getParent().getComponentTypeId(), parsedComponent, new ArrayList<>(), componentTypeOneToOneRelationship.get(componentOneToOneId), componentTypeGenealogy.get(componentOneToOneId));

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
			ComponentType oneToOneComponentType = metametadata.getComponentTypes().get(oneToOneComponent.getTypeId());
			Set<String> componentPropertyIds = oneToOneComponentType.getProperties().keySet();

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
					Component component = new Component(componentOneToOneId, componentType, componentType.getParent().getComponentTypeId(), relatedComponent, new ArrayList<>(), componentTypeOneToOneRelationship.get(componentOneToOneId), componentTypeGenealogy.get(componentOneToOneId));

					component.setParent(relatedComponent);

					if (parsedComponent.getComponentPlugin() != null && componentType.getPlugin() != null) {
						ComponentPlugin parentPlugin = parsedComponent.getComponentPlugin();

						component.setComponentPlugin(new ComponentPlugin(parentPlugin.getPlugin(), parentPlugin.getAllPluginsTreeGenealogy(), componentType.getPlugin(), parentPlugin.getPluginType(), metametadata, parentPlugin.isNativePlugin(), parentPlugin.isCentral()));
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
			ComponentType oneToOneComponentType = metametadata.getComponentTypes().get(oneToOneComponent.getTypeId());
			Set<String> componentPropertyIds = oneToOneComponentType.getProperties().keySet();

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
		Component parsedComponent = new Component(componentTypeId, compType, parentTypeId, rawComponent, parent, componentTypeOneToOneRelationship.get(componentTypeId), componentTypeGenealogy.get(componentTypeId));
		
		addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors, warnings, errors, appCtx, gettingContext);

		return parsedComponent;
	}

    /**
     * Pairs the references a property may point at, keyed by prefixed name, with the names that
     * were in scope but removed by a depending-on filter. The filtered names are kept apart from
     * the usable ones.
     *
     * Result of a reference lookup: names mapped to locations, plus the names that the DependingOn
     * filter removed.
     *
     * Result of a reference lookup: references maps a unique reference string (starting with "@"
     * or "@/") to the Location of the component that defines it, and filteredReferences holds
     * references that exist but whose conditions were not met, which only changes the error
     * message reported.
     */
    public record ReferenceAvailability(Map<String, Location> references, Set<String> filteredReferences) {

        /**
         * Null arguments become empty collections and non-null ones are wrapped in unmodifiable
         * views, so callers can always call get and contains without null checks and cannot change
         * the maps through the record.
         */
        public ReferenceAvailability(Map<String, Location> references, Set<String> filteredReferences) {
            this.references = references == null ? Collections.emptyMap() : Collections.unmodifiableMap(references);
            this.filteredReferences = filteredReferences == null ? Collections.emptySet() : Collections.unmodifiableSet(filteredReferences);
        }

        /**
         * Plain factory that goes through the null-normalizing constructor.
         */
        private static ReferenceAvailability of(Map<String, Location> references, Set<String> filteredReferences) {
            return new ReferenceAvailability(references, filteredReferences);
        }

        /**
         * Availability with no references at all; any reference looked up against it is reported
         * as not found on the final pass.
         */
        private static ReferenceAvailability empty() {
            return new ReferenceAvailability(Collections.emptyMap(), Collections.emptySet());
        }
    }

    /**
     * Returns false when the parameter cannot be placed yet (no match, several visible matches,
     * missing plugin parent, unresolved static value or reference) and finalPass is false; returns
     * true once it was attached or an error or log entry was produced. ignoreErrors turns an
     * unknown key into a logged warning instead of an error, and gettingContext skips plugin and
     * reference resolution.
     */
    private boolean addParameterIntoComponent(Component component, RawParameter rawParameter, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, String filename, boolean finalPass, boolean ignoreErrors, APEXLangCompilerContext appCtx, boolean gettingContext) {
        // Each candidate pairs a property with the component it would be added to, so inherited
        // properties end up on the related component, not on this one.
        List<PropertyCandidate> candidates = new ArrayList<>();

        String componentTypeId = component.getTypeId();
        ComponentType componentType = metametadata.getComponentTypes().get(componentTypeId);
        // Without a component type nothing can match; false leaves the parameter for a later pass.
        if (componentType == null) {
            LOGGER.warning("Something is wrong with metametadata!");
            return false;
        }

        // A parameter written without a group belongs to the component type's default group;
        // implicitGroup records that so the parameter can be told apart from one with an explicit
        // group.
        boolean implicitGroup = false;
        String groupName = rawParameter.getGroupName();
        if (groupName == null){
            Group defaultGroup = metametadata.getGroups().get(componentType.getDefaultGroupId());
            // When there is no default group the name falls back to "", so only properties whose
            // group is named "" can match.
            groupName =  defaultGroup != null ? defaultGroup.getName() : "";
            implicitGroup = defaultGroup != null;
        }

        // Scans every property of the component type and matches both the property name and the
        // group name, so the same key in two groups never clashes.
        for (String propertyKey : componentType.getProperties().keySet()){
            Property property = metametadata.getProperties().get(propertyKey);
            if (property == null) {
                LOGGER.warning("Something is wrong with metametadata!");
                continue;
            }
            PropertyType propertyType = metametadata.getPropertyTypes().get(property.getType());
            if (propertyType == null) {
                LOGGER.warning("Something is wrong with metametadata!");
                continue;
            }
            // A property with no group found can never match, because both branches below require
            // propertyGroup to be non-null.
            Group propertyGroup = metametadata.getGroups().get(property.getGroupId());

            // A key made of the property name plus "File" (for example "sourceFile" for a property
            // "source") also matches, but only for multiline or blob property types; that
            // candidate is flagged as a multiline file.
            if (property.getName().equals(rawParameter.getKey()) && propertyGroup != null && propertyGroup.getName().equals(groupName)){
                candidates.add(new PropertyCandidate(property, propertyKey, componentType.getProperties().get(propertyKey), false, component));
            } else if (((property.getName()+"File").equals(rawParameter.getKey())) && propertyGroup != null
              && propertyGroup.getName().equals(groupName)
              && (propertyType.isMultiLine()
              || propertyType.getDataType().equals("blob"))) {
                candidates.add(new PropertyCandidate(property, propertyKey, componentType.getProperties().get(propertyKey), false, component, true));
            }
        }

        //try to find any virtual property
        ComponentPlugin componentPlugin = component.getComponentPlugin();
        // Plugin custom attributes act as virtual properties matched by the same group and key
        // rules as real ones.
        if ( componentPlugin != null ) {
            for( ComponentPlugin.CustomAttribute customAttribute : componentPlugin.getCustomAttributes(component) ) {
                if (customAttribute.getGroupName().equals(groupName)
                  && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
                    // A fresh ComponentProperty is filled from the attribute's own, so only the
                    // LOV, default, required flag, help text, API parameter and depend-on rule are
                    // carried over.
                    ComponentType.ComponentProperty customProperty = new ComponentType.ComponentProperty();
                    customProperty.setLov(customAttribute.getComponentProperty().getLov());
                    customProperty.setDefaultValue(customAttribute.getComponentProperty().getDefaultValue());
                    customProperty.setIsRequired(customAttribute.getComponentProperty().getIsRequired());
                    customProperty.setHelpText(customAttribute.getComponentProperty().getHelpText());
                    customProperty.setApiParameter(customAttribute.getComponentProperty().getApiParameter());
                    customProperty.setDependingOn(customAttribute.getComponentProperty().getDependingOn());

                    candidates.add(new PropertyCandidate(customAttribute.getProperty(), customAttribute.getStaticId(),
                      customProperty, true, component));
                }
            }
        }

        //checking for inheritance of components:
        if (candidates.size()==0) {
            for ( Component currComponent : component.getRelatedComponentsFound() ) {
                // First level: properties and plugin attributes of each related component are
                // matched with the same name and group rules and assigned to that related
                // component.
                ComponentType oneToOneComponentType = metametadata.getComponentTypes().get(currComponent.getTypeId());

                for (String propertyKey : oneToOneComponentType.getProperties().keySet()) {
                    Property property = metametadata.getProperties().get(propertyKey);
                    if (property == null) {
                        LOGGER.warning("Something is wrong with metametadata!");
                        continue;
                    }
                    Group propertyGroup = metametadata.getGroups().get(property.getGroupId());

                    if (property.getName().equals(rawParameter.getKey()) && propertyGroup != null && propertyGroup.getName().equals(groupName)){
                        candidates.add(new PropertyCandidate(property, propertyKey, oneToOneComponentType.getProperties().get(propertyKey), false, currComponent));
                    }
                }

                //try to find any virtual property
                ComponentPlugin oneToOneComponentPlugin = currComponent.getComponentPlugin();
                if ( oneToOneComponentPlugin != null ) {
                    for( ComponentPlugin.CustomAttribute customAttribute : oneToOneComponentPlugin.getCustomAttributes(currComponent) ) {
                        if (customAttribute.getGroupName().equals(groupName)
                          && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
                            ComponentType.ComponentProperty customProperty = new ComponentType.ComponentProperty();
                            customProperty.setLov(customAttribute.getComponentProperty().getLov());
                            customProperty.setDefaultValue(customAttribute.getComponentProperty().getDefaultValue());
                            customProperty.setIsRequired(customAttribute.getComponentProperty().getIsRequired());
                            customProperty.setHelpText(customAttribute.getComponentProperty().getHelpText());
                            customProperty.setApiParameter(customAttribute.getComponentProperty().getApiParameter());
                            customProperty.setDependingOn(customAttribute.getComponentProperty().getDependingOn());

                            candidates.add(new PropertyCandidate(customAttribute.getProperty(), customAttribute.getStaticId(),
                              customProperty, true, currComponent));
                        }
                    }
                }

                // Second level: components related to the first-level component are searched as
                // well; their virtual properties come from the first-level component's plugin, and
                // only when that plugin exists.
                for (Component oneToOneComponent : currComponent.getRelatedComponentsFound()) {
                    ComponentType oneToOneComponentType2 = metametadata.getComponentTypes().get(oneToOneComponent.getTypeId());

                    for (String propertyKey : oneToOneComponentType2.getProperties().keySet()) {
                        Property property = metametadata.getProperties().get(propertyKey);
                        if (property == null) {
                            LOGGER.warning("Something is wrong with metametadata!");
                            continue;
                        }
                        Group propertyGroup = metametadata.getGroups().get(property.getGroupId());

                        if (property.getName().equals(rawParameter.getKey()) && propertyGroup != null && propertyGroup.getName().equals(groupName)){
                            candidates.add(new PropertyCandidate(property, propertyKey, oneToOneComponentType2.getProperties().get(propertyKey), false, oneToOneComponent));
                        }
                    }

                    if ( oneToOneComponentPlugin != null ) {
                        //try to find any virtual property
                        for( ComponentPlugin.CustomAttribute customAttribute : oneToOneComponentPlugin.getCustomAttributes(oneToOneComponent) ) {
                            if (customAttribute.getGroupName().equals(groupName)
                              && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
                                ComponentType.ComponentProperty customProperty = new ComponentType.ComponentProperty();
                                customProperty.setLov(customAttribute.getComponentProperty().getLov());
                                customProperty.setDefaultValue(customAttribute.getComponentProperty().getDefaultValue());
                                customProperty.setIsRequired(customAttribute.getComponentProperty().getIsRequired());
                                customProperty.setHelpText(customAttribute.getComponentProperty().getHelpText());
                                customProperty.setApiParameter(customAttribute.getComponentProperty().getApiParameter());
                                customProperty.setDependingOn(customAttribute.getComponentProperty().getDependingOn());

                                candidates.add(new PropertyCandidate(customAttribute.getProperty(), customAttribute.getStaticId(),
                                  customProperty, true, oneToOneComponent));
                            }
                        }
                    }
                }
            }
        }

        // No property anywhere matches the key; on the final pass it is reported (or only logged
        // with ignoreErrors) and consumed, earlier passes return false so later parameters or
        // defaults may still make it match.
        if (candidates.size()==0){
            if (finalPass) {
                if (ignoreErrors){
                    LOGGER.warning("Error on: " + filename + " for component " + componentType.getName().getSingular() + " it has an invalid property (soft error): For property: "+rawParameter.getKey() +  " L" + rawParameter.getLine());
                }else{
                    //couldn't find a property for that key -> error
                    errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Invalid property: " + rawParameter.getKey(), rawParameter.getStart(), rawParameter.getKey(), rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null));
                }
                return true;
            }else{
                return false;
            }
        }

        Property property = null;
        String propertyId = "";
        ComponentType.ComponentProperty componentProperty = null;
        Boolean pluginParameter = false;
        Component currComponent = null;
        boolean isMultilineFile = false;

        // Candidates whose depend-on rule is not satisfied by their target component's current
        // parameters are dropped, so e.g. two same-named properties that depend on different
        // values of a type property leave only one visible candidate.
        List<PropertyCandidate> candidatesVisible = new ArrayList<PropertyCandidate>();
        if ( candidates.size() > 0 ) {
            for ( PropertyCandidate candidateProperty : candidates ) {
                if ( APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(candidateProperty.getComponentToAssignProperty(), candidateProperty.getComponentProperty().getDependingOn(), metametadata)) {
                    candidatesVisible.add(candidateProperty);
                }
            }
        }
        // Exactly one visible candidate is required; with none or several, earlier passes wait,
        // and on the final pass property stays null and the key is reported as invalid below.
        if ( candidatesVisible.size() == 1 ) {
            propertyId = candidatesVisible.get(0).getPropertyKey();
            property = candidatesVisible.get(0).getProperty();
            componentProperty = candidatesVisible.get(0).getComponentProperty();
            pluginParameter = candidatesVisible.get(0).isPluginProperty();
            currComponent = candidatesVisible.get(0).getComponentToAssignProperty();
            isMultilineFile = candidatesVisible.get(0).isMultilineFile();
        } else if ( candidates.size() > 0 && !finalPass ) {
            //wait until another property has been added (defaults or another parameter)
            return false;
        }

        // Reached only on the final pass when zero or more than one candidate stayed visible.
        if (property == null){
            if (ignoreErrors){
                LOGGER.warning("Error on: " + filename + " for component " + componentType.getName().getSingular() + " it has an invalid property (soft error): For property: "+rawParameter.getKey() +  " L" + rawParameter.getLine());
            }else{
                //couldn't find a property for that key -> error
                errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Invalid property: " + rawParameter.getKey(), rawParameter.getStart(), rawParameter.getKey(), rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null));
            }
            return true;
        }

        PropertyType propertyType = metametadata.getPropertyTypes().get(property.getType());
        // The API data type comes from the component property's API parameter and defaults to
        // "string" when none is declared.
        ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
        String dataType = apiParameter == null ? null : apiParameter.getDataType();
        List<APEXLangSuggestion> suggestions = null;
        if (dataType == null)
            dataType = "string";

        // Boolean properties always offer "true" and "false" as value suggestions, even when no
        // error occurs.
        if ("boolean".equals(propertyType.getDataType())) {
            suggestions = APEXLangSuggestion.fromStrings(List.of("true", "false"), APEXLangSuggestion.SuggestionType.VALUE);
        }

        try {
            // Yes and no values fall back to the property type's defaults when missing or empty;
            // they are passed to the data type factory to convert boolean values.
            String yesValue = property.getYesValue();
            if (yesValue == null || yesValue.equals(""))
                yesValue = propertyType.getDefaultYesValue();

            String noValue = property.getNoValue();
            if (noValue == null || noValue.equals(""))
                noValue = propertyType.getDefaultNoValue();

            // Unlike the yes and no values, an empty delimiter is kept; only null falls back to
            // the type default, and a delimiter that is still null makes arrays invalid below.
            String multivalueDelimiter = property.getMultiValueDelimiter();
            if (multivalueDelimiter == null)
                multivalueDelimiter = propertyType.getDefaultMultiValueDelimiter();

            String value = rawParameter.getValue();
            // Only values starting with three backticks on multiline property types are treated as
            // text blocks; other multiline values are used as written.
            if (propertyType.isMultiLine() && value.startsWith("```")) {
                Matcher m = MLT_REGEX.matcher(value);
                String errMsg = null; // set when there are any validation issues

                if (m.matches()) {
                    String annotation = m.group(1);
                    // An empty annotation such as a bare fence is treated as no annotation at all,
                    // so it is accepted for every property.
                    if (annotation != null && annotation.isEmpty()) {
                        annotation = null;
                    }
                    // The accepted annotations are the property type's language and, for a tag
                    // such as "de-CH", also its prefix "de"; a language starting with "-" adds no
                    // prefix because dashPos must be greater than 0.
                    String lang = propertyType.getLanguage();
                    List<String> supportedLangTags = new ArrayList<>();
                    if (lang != null) {
                        supportedLangTags.add(lang);
                        int dashPos = lang.indexOf("-");
                        if (dashPos > 0) {
                            // we could help user by adding the language part as valid language annotation
                            // e.g. if lang is "en-US", we add "en" as valid annotation as well
                            supportedLangTags.add(lang.substring(0, dashPos));
                        }
                    }
                    if (supportedLangTags.isEmpty() && annotation != null) {
                        errMsg = "Language annotation should not be set for this property";
                    } else if (!supportedLangTags.isEmpty() && annotation != null && !supportedLangTags.contains(annotation)) {
                        if (supportedLangTags.size() == 1) {
                            errMsg = "Language annotation should be \"" + lang + "\" for this property";
                        } else {
                            String langs = supportedLangTags.stream().map((t) -> "\"" + t + "\"").collect(Collectors.joining(","));
                            errMsg = "Language annotation should be one of " + langs + " for this property";
                        }
                    } else {
                        // The block is normalized against the backtick column of the raw parameter
                        // only when the annotation is acceptable; with an error the raw block text
                        // is kept and processing still continues.
                        value = APEXLangCompilerUtils.getNormalizedText(value,
                          APEXLangCompilerUtils.getBackTickColumn(rawParameter));
                    }
                } else {
                    errMsg = "Badly formatted multiline text block";
                }

                if (errMsg != null) {
                    // Something is not right with the multiline text block format:
                    // add a syntax error carrying the position information.
                    errors.add(new APEXLangSyntaxError(
                      rawParameter.getLine(),
                      rawParameter.getColumn(),
                      errMsg,
                      rawParameter.getStart(),
                      rawParameter.getKey(),
                      rawParameter.getStart(),
                      rawParameter.getEnd(),
                      filename,
                      APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null));
                }
            }

            // When set, this value replaces the parsed value in string and array data below, which
            // is how static list values and plugin names are stored.
            String plsqlData = null;
            // Static and event lists build a throwaway data type from the raw value and hand it,
            // with a fresh suggestions list, to resolveStaticLovs, whose returned text becomes
            // plsqlData.
            if (property.getLov() != null && (property.getLov().getType() == LOV.LOVType.STATIC || property.getLov().getType() == LOV.LOVType.EVENTS)) {
                APEXLangDataType data = APEXLangDataTypeFactory.createDataType(value, propertyType.getDataType(), yesValue, noValue, dataType, rawParameter.isArray(), multivalueDelimiter, componentProperty.getApiExpression());
                suggestions = new ArrayList<>();
                plsqlData = resolveStaticLovs(property, rawParameter, data, filename, errors, ignoreErrors, suggestions, appCtx);
            }

            //push all plugins to suggestions
            if ( property.getLov() != null && property.getLov().getType() == LOV.LOVType.PLUGINS && !gettingContext ) {
                //find the right plugin type to give to the function
                String parentPropertyId = componentProperty != null
                  && componentProperty.getLov() != null
                  && componentProperty.getLov().getParents() != null
                  ? componentProperty.getLov().getParents()[0].getPropertyId() : null;
                // Only the first LOV parent is used; its component type id names the ancestor
                // whose property selects the plugin type.
                String parentComponentTypeId = parentPropertyId != null ? componentProperty.getLov().getParents()[0].getComponentTypeId() : null;

                // Walks up the parent chain until a component of the parent type is found; with no
                // parent type the loop does not move and the cursor stays on this component.
                Component cursor = component;
                while ( parentComponentTypeId != null && cursor != null && !parentComponentTypeId.equals(cursor.getTypeId()) ) {
                    //search parent
                    cursor = cursor.getParent();
                }
                // The required ancestor is not present, so the plugin cannot be chosen yet and the
                // parameter waits.
                if ( cursor == null ) {
                    return false;
                }

                // By default every plugin type the component type accepts is searched; a value on
                // the ancestor's parent property narrows this to that single type.
                String[] pluginTypes = component.getComponentType().getPlugin().getTypes();
                String pluginTypePropertyValue = null;
                if ( parentPropertyId != null && cursor.getParameters().get(parentPropertyId) != null ) {
                    pluginTypePropertyValue = cursor.getParameters().get(parentPropertyId).getValue();
                }
                if ( pluginTypePropertyValue != null ) {
                    pluginTypes = new String[] { pluginTypePropertyValue };
                }
                // A parent property is declared but the ancestor has no value for it yet, so the
                // plugin type is unknown and the parameter waits for another pass.
                if ( parentPropertyId != null && pluginTypePropertyValue == null ) {
                    return false;
                }

                String pluginName = value; //the plugin should ONLY be the name itself.
                String labelPropertyId = metametadata.getPlugins().getLabelPropertyId();
                String helpTextPropertyId = metametadata.getPlugins().getHelpTextPropertyId();

                // All five maps share the same prefixed key, so every found plugin keeps its
                // component, children map, native and central-theme flags and plugin type
                // together.
                suggestions = new ArrayList<>();
                Map<String, Component> pluginsFound = new HashMap<>();
                Map<String, Map<Component, List<Component>>> pluginsChildrenMap = new HashMap<>();
                Map<String, Boolean> nativePluginMap = new HashMap<>();
                Map<String, Boolean> centralThemeMap = new HashMap<>();
                Map<String, String> pluginTypeMap = new HashMap<>();
                if (pluginTypes != null) {
                    for (String pt : pluginTypes) {

                        //push central theme templates for this theme
                        String appId = appCtx.getCentralThemeAppId();
                        String themeId = appCtx.getCentralThemeThemeId();
                        if ( appId != null && pluginsLoader != null && pluginsLoader.getCentralThemePluginTypesMapPerAppId() != null
                          && pluginsLoader.getCentralThemePluginTypesMapPerAppId().get(appId) != null
                          && pluginsLoader.getCentralThemePluginTypesMapPerAppId().get(appId).get(themeId) != null ) {
                            Map<String, Component> centralThemePlugins = pluginsLoader.getCentralThemePluginTypesMapPerAppId().get(appId).get(themeId).get(pt);
                            if ( centralThemePlugins != null ) {
                                for ( String centralTheme : centralThemePlugins.keySet() ) {
                                    String key = THEME_TEMPLATE_COMPONENT + centralTheme;
                                    pluginsFound.put(key, centralThemePlugins.get(centralTheme));
                                    pluginsChildrenMap.put(key, pluginsLoader.getPluginsChildren());
                                    centralThemeMap.put(key,true);
                                    nativePluginMap.put(key,false);
                                    pluginTypeMap.put(key, pt);
                                }
                            }
                        }

                        Map<Component, List<Component>> componentChildrenMap = appCtx.getPluginChildrenMap();
                        //to be able to find shadow plugins also
                        for ( Component currComponentPluginChildren : appCtx.getPluginChildrenMap().keySet() ) {
                            if ( currComponentPluginChildren.getTypeId().equals(metametadata.getPlugins().getComponentTypeId()) ){
                                ComponentParameter typeParameter = currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getTypePropertyId());
                                if ( typeParameter == null)
                                    continue;

                                String pluginTypeFound = typeParameter.getValue();
                                if ( pt.equals(pluginTypeFound) ) {
                                    //add plugin
                                    boolean isTemplateComponent = currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getTypePropertyId()) != null &&
                                      "TEMPLATE COMPONENT".equals(currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getTypePropertyId()).getValue());
                                    ComponentParameter themePropertyParameter = currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getThemePropertyId());
                                    boolean themeTemplate = themePropertyParameter != null;
                                    // A plugin with a theme property belongs to a theme and is
                                    // offered only when its theme, with one leading "@" removed,
                                    // equals the current theme; for example "@MyTheme" matches a
                                    // current theme "MyTheme".
                                    if ( themeTemplate ) {
                                        String themePropertyValue = themePropertyParameter.getValue();
                                        if (themePropertyValue.indexOf("@") == 0) {
                                            themePropertyValue = themePropertyValue.substring(1);
                                        }
                                        if ( appCtx.getCurrentTheme() == null || !appCtx.getCurrentTheme().equals(themePropertyValue)) {
                                            continue;
                                        }
                                    }
                                    // Theme templates take precedence over template components, so
                                    // a themed template component gets the
                                    // "themeTemplateComponent/" prefix.
                                    String prefix = themeTemplate ? THEME_TEMPLATE_COMPONENT : isTemplateComponent ? APP_TEMPLATE_COMPONENT : CUSTOM_PLUGIN_PREFIX;
                                    ComponentParameter externalIdComponentParameter = currComponentPluginChildren.getParameters().get(metametadata.getPlugins().getApexLangNamePropertyId());
                                    String externalIdentifier = externalIdComponentParameter != null
                                      ? externalIdComponentParameter.getValue() : null;
                                    // Plugins without an APEXlang name cannot be referenced by
                                    // value and are skipped.
                                    if (externalIdentifier == null) continue;
                                    String key = prefix + externalIdentifier;
                                    pluginsFound.put(key, currComponentPluginChildren);
                                    pluginsChildrenMap.put(key, componentChildrenMap);
                                    nativePluginMap.put(key, false);
                                    centralThemeMap.put(key, false);
                                    pluginTypeMap.put(key, pt);
                                }
                            }
                        }
                        // Native plugins are added last, so for a key already found as a central
                        // theme or application plugin the native entry overwrites it in every map.
                        if ( pluginsLoader != null && pluginsLoader.getPluginTypesMap().get(pt) != null ) {
                            for (String key : pluginsLoader.getPluginTypesMap().get(pt).keySet()) {
                                pluginsFound.put(key, pluginsLoader.getPluginTypesMap().get(pt).get(key));
                                pluginsChildrenMap.put(key, pluginsLoader.getPluginsChildren());
                                centralThemeMap.put(key,false);
                                nativePluginMap.put(key,true);
                                pluginTypeMap.put(key, pt);
                            }
                        }
                    }
                }
                Map<String,String> pluginNameMap = null;
                Map<String,String> pluginHelpTextMap = null;
                // The maps are reset per entry so a plugin without a label or help text does not
                // inherit the previous plugin's; both are keyed only by "en".
                for( Map.Entry<String, Component> entry : pluginsFound.entrySet() ) {
                    // each suggestion only carries its own plugin's label and help text
                    pluginNameMap = null;
                    pluginHelpTextMap = null;
                    ComponentParameter labelPropertyParam = entry.getValue().getParameters().get(labelPropertyId);
                    ComponentParameter helpTextPropertyParam = entry.getValue().getParameters().get(helpTextPropertyId);
                    if ( labelPropertyParam != null && labelPropertyParam.getValue() != null ) {
                        pluginNameMap = new HashMap<>();
                        pluginNameMap.put("en", labelPropertyParam.getValue());
                    }
                    if ( helpTextPropertyParam != null &&helpTextPropertyParam.getValue() != null ) {
                        pluginHelpTextMap = new HashMap<>();
                        pluginHelpTextMap.put("en", helpTextPropertyParam.getValue());
                    }
                    suggestions.add(new APEXLangSuggestion(
                      APEXLangSuggestion.SuggestionType.VALUE, entry.getKey(), pluginNameMap, pluginHelpTextMap, null));
                }
                // Suggestions are ordered by their full key, so all "plugin/..." keys sort
                // together, and so on.
                suggestions.sort(Comparator.comparing(APEXLangSuggestion::getValue));
                // The value must equal a full key including its prefix, e.g. "plugin/MY_PLUGIN"; a
                // match installs the plugin on the component and then adds its default values
                // through the two helpers.
                Component componentFound = pluginsFound.get(pluginName);
                if (componentFound != null){
                    component.setComponentPlugin(new ComponentPlugin(componentFound, pluginsChildrenMap.get(pluginName), component.getComponentType().getPlugin(), pluginTypeMap.get(pluginName), metametadata, nativePluginMap.get(pluginName), centralThemeMap.get(pluginName)));
                    addDefaltToCurrentComponent(component);
                    addDefaultValuesForPlugin(component);
                }

                // An APEXLangException thrown here is caught at the end of the method and reported
                // as an invalid property error.
                if (component.getComponentType().getPlugin() == null || !propertyId.equals(component.getComponentType().getPlugin().getPropertyId())) {
                    throw new APEXLangException("invalid plugin type");
                }
                ComponentPlugin pluginFound = component.getComponentPlugin();
                // When no plugin is installed, the error lists every key that was found and
                // carries the sorted suggestions; plsqlData stays null and the raw value is kept.
                if ( pluginFound == null ){
                    String validPlugins = "Valid plugins are: \n";
                    if (pluginsFound != null) {
                        for (String validPluginName : pluginsFound.keySet()) {
                            validPlugins += validPluginName + "\n";
                        }
                    }
                    //plugin wasn't found, add an error.
                    errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Plugin not found for " + componentType.getName().getSingular() + " component: " + value + "\n" + validPlugins, rawParameter.getStart(), "", rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.PLUGIN_NOT_FOUND, suggestions));
                }else{
                    plsqlData = pluginFound.getName();
                }
            }

            // Array syntax is only allowed for properties with a multi-value delimiter; the
            // parameter is consumed without being added.
            if (rawParameter.isArray() && (multivalueDelimiter == null)){
                errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Property: " + rawParameter.getKey() + ", does not support Arrays", rawParameter.getStart(), rawParameter.getKey(), rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null));
                return true;
            }

            APEXLangDataType data = APEXLangDataTypeFactory.createDataType(value, propertyType.getDataType(), yesValue, noValue, dataType, rawParameter.isArray(), multivalueDelimiter, componentProperty.getApiExpression());

            // For string data, a resolved static or plugin value replaces the parsed one first and
            // is then trimmed when the property type asks for it.
            if (data instanceof APEXLangStringDataType dt) {
                if (plsqlData != null)
                    dt.setValue(plsqlData);
                if (Boolean.TRUE.equals(propertyType.getTrimValue())) {
                    dt.setValue(dt.getValue().trim());
                }
            }

            // A resolved value for an array property is split on newlines, one element per line.
            if (data instanceof APEXLangArrayDataType && plsqlData != null){
                ((APEXLangArrayDataType)data).setValue(plsqlData.split("\n"));
            }

            //validate value with propertyType, except for component references, which are resolved below
            if ( property.getLov() == null || property.getLov().getType() != LOV.LOVType.COMPONENT ) {
                // Validation against the property and its type can throw
                // APEXLangValidationException, which skips attaching the parameter and is reported
                // with its own error type.
                data.validate(property, propertyType);
            }

            // Key and value offsets are relative to the token text; e.g. with start 100, a key
            // ending at 4 and a value starting at 6 give a key range ending at 104 and a value
            // starting at 106. Without a match both offsets are 0 and both ranges begin at the
            // start.
            String tokenString = rawParameter.getToken().getText();
            Matcher m = KEY_VALUE_REGEX.matcher(tokenString);
            int keyEndOffset = 0;
            int valueStartOffset = 0;
            if(m.matches()) {
                keyEndOffset = m.end(1);
                valueStartOffset = m.start(2);
            }

            // The end position is one past the raw parameter's end, and the parameter belongs to
            // the chosen candidate's component, which may be a related component.
            ComponentParameter componentParameter = new ComponentParameter(currComponent,
                    data,
                    rawParameter.getStart(),
                    rawParameter.getStart() + keyEndOffset,
                    rawParameter.getStart() + valueStartOffset,
                    rawParameter.getEnd() + 1,
                    rawParameter.getLine(),
                    rawParameter.getColumn(),
                    true,
                    implicitGroup,
                    property,
                    pluginParameter,
                    false,
                    componentProperty,
                    suggestions,
                      isMultilineFile
            );

            //find the proper reference (if is there any)
            if (property.getLov() != null && property.getLov().getType() == LOV.LOVType.COMPONENT && !gettingContext) {
                ComponentType.LOVScope lovScope = componentProperty.getLov() != null ? componentProperty.getLov().getScope() : null;
                try{
                    // References are only resolved from string data; arrays or other types end up
                    // as a REFERENCE_NOT_FOUND error.
                    if (!(data instanceof APEXLangStringDataType))
                        throw new APEXLangException("Invalid reference: " + value);

                    suggestions = new ArrayList<>();

                    APEXLangStringDataType stringData = (APEXLangStringDataType)data;

                    String ref = value;
                    boolean notFlag = false;
                    boolean supportsNotFlag = false;
                    // A leading "!" is read as a negation only when the list supports it;
                    // otherwise it stays part of the reference text.
                    if (property.getLov().isNotSupported()){
                        supportsNotFlag = true;
                        if (ref.startsWith("!")){
                            notFlag = true;
                            ref = ref.substring(1);
                        }
                    }

                    // Reference availability is computed for this property and component; its keys
                    // become suggestions alongside the static value names.
                    ReferenceAvailability referenceAvailability = getReferenceAvailability(property, componentProperty, component, appCtx);
                    Map<String, String> staticValues = new HashMap<>();
                    // Static values map each display name to the stored value, so a plain name is
                    // replaced by its stored form.
                    if (property.getLov().getValues() != null) {
                        for (LOVValue lovValue : property.getLov().getValues()) {
                            staticValues.put(lovValue.getName(), lovValue.getR());
                        }
                        suggestions.addAll(APEXLangSuggestion.fromStrings(staticValues.keySet(), APEXLangSuggestion.SuggestionType.VALUE));
                    }
                    if (referenceAvailability != null) {
                        suggestions.addAll(APEXLangSuggestion.fromStrings(referenceAvailability.references().keySet(), APEXLangSuggestion.SuggestionType.VALUE));
                    }
                    if (suggestions.size() > 0) {
                        componentParameter.setSuggestions(suggestions);
                    }

                    // A value without "@" is looked up among the static values; an unknown name
                    // waits on earlier passes and becomes an error only on the final pass.
                    if (!ref.startsWith("@") && property.getLov().getValues() != null) {
                        if ((staticValues.get(ref) == null)) {
                            if (finalPass) {
                                throw new APEXLangException("Value not found: " + ref);
                            } else {
                                return false;
                            }
                        }

                        stringData.setValue(staticValues.get(ref));
                        stringData.setSupportsNotFlag(supportsNotFlag);
                        // Static matches become reference data with no target component and an
                        // empty app id, carrying the negation settings.
                        componentParameter.setData(new APEXLangReferenceDataType(
                          stringData.getValue(), null, "", stringData, false, supportsNotFlag, notFlag, componentProperty.getApiExpression()
                        ));
                    } else if (ref.startsWith("@/")) {
                        //at this point you are looking for a reference from another application
                        String refAppId = "null";
                        String refValue = ref.substring(2);

                        //if the componentProperty has a single hierarchy
                        if ( componentProperty.getLov() != null && componentProperty.getLov().getHierarchyComponentTypeIds() != null ) {
                            // Each "/" segment must match one hierarchy component type; e.g.
                            // "@/appA/home" with two hierarchy ids and a first id of "1000" gives
                            // refAppId "appA" and refValue "home".
                            String[] hierarchyIdentifiers = refValue.split("/");

                            //it should match the hierachyIdentifiers number with the hierarchy component type ids
                            if ( hierarchyIdentifiers.length != componentProperty.getLov().getHierarchyComponentTypeIds().length ) {
                                //couldn't find this reference
                                throw new APEXLangException("Reference not found: " + ref + " invalid identifier");
                            }

                            //we are looking for an application reference
                            if ( componentProperty.getLov().getHierarchyComponentTypeIds().length > 0
                              && APP_ROOT_COMPONENT_TYPE_ID.equals(componentProperty.getLov().getHierarchyComponentTypeIds()[0]) ) {
                                refAppId = hierarchyIdentifiers[0];

                                refValue = String.join("/",Arrays.copyOfRange(hierarchyIdentifiers, 1, hierarchyIdentifiers.length));
                            }
                        }
                        // A reference into another application is still resolved locally when that
                        // app id has a subscribed central theme.
                        boolean subscribedCentralTheme = false; //even from a different app, a reference to a subscribed Central Theme has to be resolved
                        if ( !"null".equals(refAppId) && pluginsLoader != null && pluginsLoader.hasCentralTheme(refAppId) ) {
                            subscribedCentralTheme = true; //cross-reference check
                        }
                        // References into other applications are stored as given, with no target
                        // component, and are not checked here.
                        if ( !"null".equals(refAppId) && !subscribedCentralTheme ) {
                            //global reference (APPID format must be ignored)
                            componentParameter.setData(new APEXLangReferenceDataType(
                              refValue, null, refAppId, stringData, subscribedCentralTheme, supportsNotFlag, notFlag, componentProperty.getApiExpression()
                            ));
                        }else{
                            // Local and central-theme references are checked by rebuilding the
                            // unique key the referenced component type would produce, so different
                            // spellings of the same reference find the same entry.
                            ComponentType refCompType = metametadata.getComponentTypes().get(property.getLov().getComponentTypeId());
                            if (refCompType == null)
                                throw new APEXLangException("Reference not found: " + ref + " invalid ComponentType");

                            //check that the ref is going to point to the same thing
                            String uniqueReference = "@/" + refCompType.buildStringReference(refValue, metametadata);
                            // For a central theme reference the key is the app id plus the
                            // remaining path, without going through buildStringReference.
                            if (!refAppId.equals("null"))
                                uniqueReference = "@/" + refAppId + "/" + refValue;

                            Location referencedLocation = referenceAvailability.references().get(uniqueReference);
                            if (referencedLocation == null){
                                // On the final pass, a reference that exists but whose conditions
                                // were filtered out gets its own message instead of "Reference not
                                // found".
                                if (finalPass){
                                    if (referenceAvailability.filteredReferences().contains(uniqueReference)) {
                                        throw new APEXLangException("Conditions not met for reference: " + ref);
                                    }
                                    else {
                                        throw new APEXLangException("Reference not found: " + ref);
                                    }
                                }else{
                                    //wait until the last pass, the reference may be defined later in compilation order
                                    return false;
                                }
                            }
                            // The resolved reference keeps the target component from the
                            // availability map, with the central-theme flag set.
                            componentParameter.setData(new APEXLangReferenceDataType(
                              refValue, referencedLocation.getComponent(), refAppId, stringData, true, supportsNotFlag, notFlag, componentProperty.getApiExpression()
                            ));
                        }
                    } else {
                        // A plain "@" reference is resolved within the current application by the
                        // same unique-key rebuild, with an empty app id.
                        ComponentType refCompType = metametadata.getComponentTypes().get(property.getLov().getComponentTypeId());
                        if (refCompType == null)
                            throw new APEXLangException("Reference not found: " + ref + " invalid ComponentType");

                        String refValue = ref.substring(1);
                        //check that the ref is going to point to the same thing
                        String uniqueReference = "@" + refCompType.buildStringReference(refValue, metametadata);

                        Location referencedLocation = referenceAvailability.references().get(uniqueReference);
                        if (referencedLocation == null){
                            if (finalPass){
                                if (referenceAvailability.filteredReferences().contains(uniqueReference)) {
                                    throw new APEXLangException("Conditions not met for reference: " + ref);
                                } else {
                                    throw new APEXLangException("Reference not found: " + ref);
                                }
                            }else{
                                //wait until the last pass, the reference may be defined later in compilation order
                                return false;
                            }
                        }
                        componentParameter.setData(new APEXLangReferenceDataType(
                          refValue, referencedLocation.getComponent(), "", stringData, false, supportsNotFlag, notFlag, componentProperty.getApiExpression())
                        );
                    }
                }catch (APEXLangException e){
                    // Reference failures are reported against the component's file with the
                    // collected suggestions; the parameter is still attached below with the data
                    // it had before the failure.
                    errors.add(new APEXLangSyntaxError(componentParameter.getLine(), componentParameter.getColumn(), e.getMessage(), componentParameter.getRange().getStart(), "", componentParameter.getRange().getStart(), componentParameter.getRange().getEnd(), component.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
                }
            }

            //Deprecated
            String[] showForValuesList = property.getDeprecatedValues();
            if (showForValuesList == null || showForValuesList.length == 0) {
                currComponent.addParameter(propertyId, componentParameter);
                return true;
            }

            boolean isVisible = false;
            Set<String> showForValuesSet = new HashSet<>(Arrays.asList(showForValuesList));
            // For arrays one element passing shouldShowValue is enough to accept the whole
            // parameter.
            if (data instanceof APEXLangArrayDataType) {
                for (APEXLangDataType currData : ((APEXLangArrayDataType) data).getData()) {
                    if (APEXLangCompilerUtils.shouldShowValue(showForValuesSet, currData.getValue())) {
                        isVisible = true;
                        break;
                    }
                }
            } else {
                isVisible = APEXLangCompilerUtils.shouldShowValue(showForValuesSet, data.getValue());
            }

            // Accepted deprecated values are attached with a deprecation warning; others give an
            // error and the parameter is not attached.
            if (isVisible) {
                warnings.add(APEXLangWarning.createPropertyDeprecationWarning(componentParameter, property.getName()));
                currComponent.addParameter(propertyId, componentParameter);
            } else {
                errors.add(new APEXLangSyntaxError(
                        componentParameter.getLine(),
                        componentParameter.getColumn(),
                        "Property " + property.getName() + " is deprecated with a not allowed value.",
                        componentParameter.getColumn(),
                        property.getName(),
                        componentParameter.getRange().getStart(),
                        componentParameter.getRange().getEnd(),
                        componentParameter.getComponent().getFilename(),
                        APEXLangSyntaxError.ErrorType.DEPRECATED_PROPERTY_ERROR,
                        null
                ));
            }
            return true;

        }catch (APEXLangValidationException x){
            // Validation exceptions keep their own error type; any other APEXLangException becomes
            // an invalid property error, and in both cases the parameter is consumed without being
            // attached.
            errors.add(APEXLangSyntaxError.buildError(x.getMessage(), x.getErrorType(), rawParameter, filename, suggestions));
        }catch (APEXLangException x){
            errors.add(APEXLangSyntaxError.buildError(x.getMessage(), APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, rawParameter, filename, suggestions));
        }

        // Reached only after an exception, so a failing parameter is never retried on a later
        // pass.
        return true;
    }

    /**
     * Translates a raw LOV parameter into its stored return value: each display name in data is
     * looked up by name and replaced with that entry's R value. Only STATIC and EVENTS lists are
     * handled; for any other property the raw text comes back unchanged. All active list entries
     * are appended to suggestions. An unknown name either adds a LOV_NOT_FOUND error or, with
     * ignoreErrors, only logs a warning.
     */
    private String resolveStaticLovs(Property property, RawParameter rawParameter,
                                     APEXLangDataType data, String filename, List<APEXLangSyntaxError> errors, Boolean ignoreErrors, List<APEXLangSuggestion> suggestions, APEXLangCompilerContext appCtx) {
        // This default is kept when the property has no static or events LOV, and it is also the
        // offending text reported in errors.
        String result = rawParameter.getValue();
        if (property.getLov() != null && (property.getLov().getType() == LOV.LOVType.STATIC || property.getLov().getType() == LOV.LOVType.EVENTS)) {
            List<LOVValue> lovsList = new ArrayList<>();
            switch (property.getLov().getType()) {
                case STATIC -> {
                    //lovs are defined in metametadata property
                    lovsList.addAll(property.getLov().getValues());
                }
                case EVENTS -> {
                    //events lovs can be defined in metametadata, native plugins or local plugins
                    lovsList.addAll(getMetametadata().getEvents());
                    // Plugins from the application context get the PLUGIN_ prefix and a plugin-
                    // marker in their names, while loader-provided ones get the NATIVE_ prefix.
                    // This keeps return values from the two sources apart even when the plugins
                    // share names.
                    lovsList.addAll(getPluginEventsLovs(appCtx.getPluginChildrenMap(), LOV_CUSTOM_PLUGIN_PREFIX));
                    lovsList.addAll(getPluginEventsLovs(getPluginsLoader() == null ? Map.of() : getPluginsLoader().getPluginsChildren(), LOV_NATIVE_PLUGIN_PREFIX));
                }
                default -> {
                    return null;
                }
            }

            List<APEXLangSuggestion> lovSuggestions = new ArrayList<APEXLangSuggestion>();
            // Deprecated and internal entries are hidden from suggestions but stay in lovsList, so
            // existing values that use them still resolve.
            lovsList.stream().filter(lovv -> !lovv.isDeprecated() && !lovv.isInternal()).forEach(l -> lovSuggestions
                    .add(new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.VALUE, l.getName(), l.getD(),
                            l.getHelpText(), null)));
            // Sorted by display name. Any error below carries the whole caller list, not just
            // these entries.
            lovSuggestions.sort((s1, s2) -> s1.getValue().compareTo(s2.getValue()));
            suggestions.addAll(lovSuggestions);

            // The valid-value text in error messages lists every entry, deprecated and internal
            // ones included, one per line.
            List<String> possibles = lovsList.stream().map(lovv -> lovv.getName()).toList();
            PropertyType propertyType = getMetametadata().getPropertyTypes().get(property.getType());
            Group group = getMetametadata().getGroups().get(property.getGroupId());
            // The group name comes from the metadata group when the id resolves, otherwise from
            // the name stored on the property.
            String groupName = group!=null?group.getName():property.getGroupName();
            boolean lovFound = false;
            String validLovs = possibles.stream().collect(Collectors.joining("\n-"));

            // Scalar value: it is compared with each entry's name through toString. The loop does
            // not stop at a match, so if two entries share a name, the later entry's return value
            // wins.
            if (!(data instanceof APEXLangArrayDataType)) {
                for (LOVValue value : lovsList) {
                    if (value.getName().equals(data.toString())) {
                        result = value.getR();
                        lovFound = true;
                    }
                }

                if (!lovFound) {
                    if (ignoreErrors) {
                        LOGGER.warning("Error on: " + filename + " it has an invalid LOV property (soft error): For property: " + rawParameter.getKey() + " Line: " + rawParameter.getLine());
                    } else {
                        errors.add(new APEXLangSyntaxError(
                                rawParameter.getLine(),
                                rawParameter.getColumn(),
                                "Invalid LOV required parameter: " + groupName + " - " + property.getName() + " (" + propertyType.getDataType() + ")" + "\nValid parameters are: " + validLovs,
                                rawParameter.getStart(),
                                result,
                                rawParameter.getStart(),
                                rawParameter.getEnd(),
                                filename,
                                APEXLangSyntaxError.ErrorType.LOV_NOT_FOUND,
                                suggestions)
                        );
                    }
                }
            } else {
                // Array value: each element is translated on its own, using the first matching
                // entry. Elements that match nothing add an error or warning and are left out of
                // the joined result. For example, elements a and b whose entries return A and B
                // give the text A, newline, B.
                List<String> arrayResult = new ArrayList<>();
                APEXLangArrayDataType dataArray = (APEXLangArrayDataType) data;
                for (APEXLangDataType entry : dataArray.getData()) {
                    // Reset for each element so that one match cannot hide a later miss.
                    lovFound = false;
                    for (LOVValue value : lovsList) {
                        if (value.getName().equals(entry.toString())) {
                            arrayResult.add(value.getR());
                            lovFound = true;
                            break;
                        }
                    }

                    if (!lovFound) {
                        if (ignoreErrors) {
                            LOGGER.warning("Error on: " + filename + " it has an invalid LOV property (soft error): For property: " + rawParameter.getKey() + " L" + rawParameter.getLine());
                        } else {
                            errors.add(new APEXLangSyntaxError(
                                    rawParameter.getLine(),
                                    rawParameter.getColumn(),
                                    "Invalid LOV required parameter: " + groupName + " - " + property.getName() + " (" + propertyType.getDataType() + ")" + "\nValid parameters are: " + validLovs,
                                    rawParameter.getStart(),
                                    result,
                                    rawParameter.getStart(),
                                    rawParameter.getEnd(),
                                    filename,
                                    APEXLangSyntaxError.ErrorType.LOV_NOT_FOUND,
                                    suggestions)
                            );
                        }
                    }
                }
                // An empty array, or one where nothing matched, yields an empty string.
                result = String.join("\n", arrayResult);
            }
        }
        return result;
    }

    /**
     * Builds LOV entries for the events declared by plugins: for each plugin component, every
     * child of the metadata's plugin event type becomes one entry. The display name is type
     * name/[plugin-]name/event name, and the return value is prefix, static id, type and event
     * value joined by bars. For example, a Region plugin named chart with event refresh under
     * PLUGIN_ gives Region/plugin-chart/refresh. Only the name and return value are set on each
     * entry.
     */
    List<LOVValue> getPluginEventsLovs(Map<Component, List<Component>> pluginChildrenMap, String pluginPrefix) {
        List<LOVValue> pluginLovs = new ArrayList<>();
        for (Component pluginComponent : pluginChildrenMap.keySet()) {
            List<Component> pluginChildren = pluginChildrenMap.get(pluginComponent);
            for (Component eventComponent : pluginChildren) {
                // Children of other types are skipped, so plugins without events add nothing.
                if (eventComponent.getTypeId().equals(getMetametadata().getPlugins().getEvents().getComponentTypeId())) {
                    String pluginStaticId = pluginComponent.getParameters().get(metametadata.getPlugins().getInternalNamePropertyId()).getData().toString();
                    String pluginApexLangName = pluginComponent.getParameters().get(metametadata.getPlugins().getApexLangNamePropertyId()).getData().toString();
                    String pluginType = pluginComponent.getParameters().get(metametadata.getPlugins().getTypePropertyId()).getData().getValue();
                    // The raw type code is turned into its display name through the type
                    // property's LOV. If no LOV value has that code, get() throws
                    // NoSuchElementException.
                    String pluginTypeName = metametadata.getProperties().get(metametadata.getPlugins().getTypePropertyId()).getLov().getValues().stream().filter(lov -> pluginType.equals(lov.getR())).findFirst().get().getName();
                    String pluginEventName = eventComponent.getParameters().get(metametadata.getPlugins().getEvents().getApexLangNamePropertyId()).getData().toString();
                    String pluginEventValue = eventComponent.getParameters().get(metametadata.getPlugins().getEvents().getValuePropertyId()).getData().toString();
                    // Only the PLUGIN_ prefix adds the plugin- marker to the display name; any
                    // other prefix leaves it out.
                    String lovName = pluginTypeName + "/" + ((pluginPrefix.equals(LOV_CUSTOM_PLUGIN_PREFIX)) ? "plugin-" : "") + pluginApexLangName + "/" + pluginEventName;
                    String lovValue = pluginPrefix + pluginStaticId + "|" + pluginType + "|" + pluginEventValue;
                    LOVValue lov = new LOVValue();
                    lov.setName(lovName);
                    lov.setR(lovValue);
                    pluginLovs.add(lov);
                }
            }
        }
        return pluginLovs;
    }

    /**
     * Resolve references between components.
     */
    private void resolveReferences(List<Component> componentsParameters, List<APEXLangSyntaxError> errors, APEXLangCompilerContext appCtx) {
        // Acts only on plugin action template and action position properties; properties without a
        // LOV, or with any other LOV type, are passed over. Each matching parameter must name a
        // template or position of the nearest plugin on the component or its ancestors. It then
        // receives that plugin's bind variables and central flag. Every failure is appended to
        // errors at the component's range, and processing continues with the next parameter.
        for (Component currentComponent : componentsParameters) {
            for (Map.Entry<String, ComponentParameter> componentParameterEntry : currentComponent.getParameters().entrySet()) {
                ComponentParameter componentParameter = componentParameterEntry.getValue();
                Property property = componentParameter.getProperty();
                if (property.getLov() == null) {
                    continue;
                }
                if (property.getLov().getType() == LOV.LOVType.PLUGIN_ACTION_TEMPLATES) {
                    // Walks up from the component itself through its parents until one carries a
                    // component plugin; reaching null means no ancestor has one.
                    Component pointerComponent = currentComponent;
                    while (pointerComponent != null && pointerComponent.getComponentPlugin() == null) {
                        pointerComponent = pointerComponent.getParent();
                    }
                    if (pointerComponent != null) {
                        List<APEXLangSuggestion> suggestions = APEXLangSuggestion
                                .fromStrings(pointerComponent.getComponentPlugin().getActionTemplates(),
                                        APEXLangSuggestion.SuggestionType.VALUE);
                        // Exact class match: only plain string data is accepted, while subclasses
                        // and other data types fall to the error branch.
                        if (componentParameter.getData().getClass() == APEXLangStringDataType.class) {
                            APEXLangStringDataType data = (APEXLangStringDataType) componentParameter.getData();
                            String ref = data.getData();
                            if (pointerComponent.getComponentPlugin().getActionTemplates().contains(ref)) {
                                Map<String, String> externalIdentifierBindVariables = pointerComponent.getComponentPlugin().getPlugin().readBindVariables();
                                // A null or empty bind variable map is reported as an invalid
                                // external identifier, and the data is left unchanged.
                                if (externalIdentifierBindVariables != null && !externalIdentifierBindVariables.isEmpty()) {
                                    data.setPluginExternalIdentifier(externalIdentifierBindVariables);
                                    data.setCentral(pointerComponent.getComponentPlugin().isCentral());
                                } else {
                                    errors.add(new APEXLangSyntaxError(
                                            currentComponent.getLine(),
                                            currentComponent.getColumn(),
                                            "Invalid externalIdentifier: " + componentParameter.getData().toString(),
                                            currentComponent.getRange().getStart(),
                                            "",
                                            currentComponent.getRange().getStart(),
                                            currentComponent.getRange().getEnd(),
                                            currentComponent.getFilename(),
                                            APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND,
                                            suggestions));
                                }
                            } else {
                                errors.add(
                                        new APEXLangSyntaxError(
                                                currentComponent.getLine(),
                                                currentComponent.getColumn(),
                                                "Component plugin doesnt contain actionTemplate: " + ref,
                                                currentComponent.getRange().getStart(),
                                                "",
                                                currentComponent.getRange().getStart(),
                                                currentComponent.getRange().getEnd(),
                                                currentComponent.getFilename(),
                                                APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
                            }
                        } else {
                            errors.add(
                                    new APEXLangSyntaxError(
                                            currentComponent.getLine(),
                                            currentComponent.getColumn(),
                                            "Component plugin doesnt contain actionTemplate: "
                                                    + componentParameter.getData().toString(),
                                            currentComponent.getRange().getStart(),
                                            "",
                                            currentComponent.getRange().getStart(),
                                            currentComponent.getRange().getEnd(),
                                            currentComponent.getFilename(),
                                            APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
                        }
                    } else {
                        // No plugin was found in the ancestry, so no suggestions can be offered
                        // and the list is empty.
                        errors.add(new APEXLangSyntaxError(
                                currentComponent.getLine(),
                                currentComponent.getColumn(),
                                "Component plugin not found",
                                currentComponent.getRange().getStart(),
                                "",
                                currentComponent.getRange().getStart(),
                                currentComponent.getRange().getEnd(),
                                currentComponent.getFilename(),
                                APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, List.of()));
                    }
                } else if (property.getLov().getType() == LOV.LOVType.PLUGIN_ACTION_POSITIONS) {
                    // Unlike the template branch, a missing plugin and empty bind variables are
                    // thrown here and turned into a single LovType error below, which carries no
                    // suggestions.
                    try {
                        Component pointerComponent = currentComponent;
                        while (pointerComponent != null && pointerComponent.getComponentPlugin() == null) {
                            pointerComponent = pointerComponent.getParent();
                        }
                        if (pointerComponent != null) {
                            List<APEXLangSuggestion> suggestions = APEXLangSuggestion.fromStrings(
                                    pointerComponent.getComponentPlugin().getActionPositions(),
                                    APEXLangSuggestion.SuggestionType.VALUE);
                            if (componentParameter.getData().getClass() == APEXLangStringDataType.class) {
                                APEXLangStringDataType data = (APEXLangStringDataType) componentParameter.getData();
                                String ref = data.getData();
                                // Valid names are those the plugin returns from
                                // getActionPositions. On a match, the same bind variables and
                                // central flag are set as for templates.
                                if (pointerComponent.getComponentPlugin().getActionPositions().contains(ref)) {
                                    Map<String, String> externalIdentifierBindVariables = pointerComponent.getComponentPlugin().getPlugin()
                                            .readBindVariables();
                                    if (externalIdentifierBindVariables != null && !externalIdentifierBindVariables.isEmpty()) {
                                        data.setPluginExternalIdentifier(externalIdentifierBindVariables);
                                        data.setCentral(pointerComponent.getComponentPlugin().isCentral());
                                    } else {
                                        throw new APEXLangException("Invalid externalIdentifier");
                                    }
                                } else {
                                    errors.add(new APEXLangSyntaxError(
                                            currentComponent.getLine(),
                                            currentComponent.getColumn(),
                                            "Component plugin doesnt contain actionPosition: " + ref,
                                            currentComponent.getRange().getStart(),
                                            "",
                                            currentComponent.getRange().getStart(),
                                            currentComponent.getRange().getEnd(),
                                            currentComponent.getFilename(),
                                            APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
                                }
                            } else {
                                errors.add(
                                        new APEXLangSyntaxError(
                                                currentComponent.getLine(),
                                                currentComponent.getColumn(),
                                                "Component plugin doesnt contain actionPosition for: "
                                                        + componentParameter.getData().toString(),
                                                currentComponent.getRange().getStart(),
                                                "",
                                                currentComponent.getRange().getStart(),
                                                currentComponent.getRange().getEnd(),
                                                currentComponent.getFilename(),
                                                APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
                            }

                        } else {
                            throw new APEXLangException("Component plugin not found");
                        }
                    } catch (APEXLangException e) {
                        errors.add(new APEXLangSyntaxError(
                                currentComponent.getLine(),
                                currentComponent.getColumn(),
                                "LovType error: " + e.getMessage(),
                                currentComponent.getRange().getStart(),
                                "",
                                currentComponent.getRange().getStart(),
                                currentComponent.getRange().getEnd(),
                                currentComponent.getFilename(),
                                APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, List.of()));
                    }
                }
            }
        }
    }

    /**
     * Only COMPONENT-type LOVs have references. The target type comes from the property, while
     * scope, scope type, filter and parents come from the component type's own LOV setting. Those
     * default to null, or an empty array for parents, when that setting is absent.
     * getAvailableReference performs the lookup itself.
     */
    private ReferenceAvailability getReferenceAvailability(Property property, ComponentType.ComponentProperty componentProperty,
                                                           Component component, APEXLangCompilerContext appCtx) {
        if (property.getLov() != null && property.getLov().getType() == LOV.LOVType.COMPONENT) {
            String componentTypeId = property.getLov().getComponentTypeId();
            ComponentType.LOVScope lovScope = componentProperty.getLov() != null ? componentProperty.getLov().getScope()
                    : null;
            String lovScopeComponentTypeId = componentProperty.getLov() != null
                    ? componentProperty.getLov().getScopeComponentTypeId()
                    : null;
            ComponentType.DependingOn filter = componentProperty.getLov() != null ? componentProperty.getLov().getFilter() : null;
            ComponentType.Parents[] parents = componentProperty.getLov() != null ? componentProperty.getLov().getParents() : new ComponentType.Parents[] {};
            return getAvailableReference(component, appCtx, lovScope, lovScopeComponentTypeId, componentTypeId,
                    filter, parents);
        } else {
            return ReferenceAvailability.empty();
        }
    }

    /**
     * Keeps only the usable references and drops the filtered-out names.
     */
    private Map<String, Location> getReferenceAvailabilityLocations(Property property, ComponentType.ComponentProperty componentProperty,
                                                                    Component component, APEXLangCompilerContext appCtx) {
        return getReferenceAvailability(property, componentProperty, component, appCtx).references();
    }

    /**
     * Copies one scope's components into the caller's collections, changing references and
     * filteredOut in place. Each key gets the prefix prepended, and a key already in references is
     * overwritten by the later component.
     */
    private void addComponentToAvailableReference(Map<String, Component> referenceFromScope, String prefix,
            Component component, ComponentType.DependingOn filter, Map<String, Location> references, Set<String> filteredOut) {
        for (Map.Entry<String, Component> referenceEntry : referenceFromScope.entrySet()) {
            Component referencedComponent = referenceEntry.getValue();
            String referenceKey = referenceEntry.getKey();
            // With a filter, the depending-on rule is checked for the referencing component
            // against each candidate, and candidates that fail go to filteredOut instead of
            // references. Without a filter, every candidate is kept.
            if (filter != null && !APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component, filter,
                    metametadata, referencedComponent)) {
                filteredOut.add(prefix + referenceKey);
                continue;
            }
            // The location points at the referenced component's own file, line and column, and it
            // keeps the component itself.
            Position pos = new Position(referencedComponent.getLine(), referencedComponent.getColumn());
            references.put(prefix + referenceKey,
                    new Location(referencedComponent.getFilename(), pos, referencedComponent));
        }
    }

    /**
     * Passes no scope component type and no parents to getAvailableReference, and returns only the
     * usable references, discarding the filtered-out names.
     */
    @Deprecated
    Map<String, Location> getAvailableReferenceLocations(Component component,
                                                         APEXLangCompilerContext appCtx, ComponentType.LOVScope lovScope,
                                                         String componentTypeId, ComponentType.DependingOn filter) {
        return getAvailableReference(component, appCtx, lovScope, null, componentTypeId, filter, new ComponentType.Parents[]{}).references();
    }

    /**
     * Builds the set of components that a reference property of type componentTypeId may name from
     * the given component. Each scope block adds its candidates through
     * addComponentToAvailableReference, passing a prefix: "@" for local scopes, "@/" for the
     * global page and theme scopes, and "@/<appId>/" for central theme apps. The same filter and
     * the same two collections are used for every scope. The theme-ancestor block at the end runs
     * whatever lovScope is, while the other blocks run only for their matching scope.
     */
    ReferenceAvailability getAvailableReference(
            Component component,
            APEXLangCompilerContext appCtx,
            LOVScope lovScope,
            String lovScopeComponentTypeId,
            String componentTypeId,
            DependingOn filter,
            Parents[] parents) {

        // Accumulators shared by every scope below; the returned record wraps them without
        // copying.
        Map<String, Location> references = new HashMap<>();
        Set<String> filteredOut = new HashSet<>();

        // The first component stored in the workspace under this fixed key serves as `app`; it
        // stays null when the map is empty, and the workspace and theme blocks check for that
        // before using it.
        Map<String, Component> referenceAppFromWorkspace = appCtx.getComponentsFromWorkspace(APP_ROOT_COMPONENT_TYPE_ID);
        Component app = referenceAppFromWorkspace.size() > 0 ? referenceAppFromWorkspace.values().iterator().next() : null;

        //grab the references from the related ancestor components
        if (lovScopeComponentTypeId != null) {
            // Collects references scoped under each ancestor in the chain of the LOV scope's type,
            // then under the nearest such ancestor.
            List<Component> ancestorChain = APEXLangCompilerUtils.findAncestorChain(component, lovScopeComponentTypeId);
            for (Component ancestor : ancestorChain) {
                Map<String, Component> referenceFromScope = appCtx.getComponentsFromComponentScope(ancestor, componentTypeId);
                addComponentToAvailableReference(referenceFromScope, "@", component, filter, references, filteredOut);
            }

            Component ancestor = APEXLangCompilerUtils.findAncestorComponent(component, lovScopeComponentTypeId);
            if (ancestor != null) {
                Map<String, Component> referenceFromScope = appCtx.getComponentsFromComponentScope(ancestor, componentTypeId);
                addComponentToAvailableReference(referenceFromScope, "@", component, filter, references, filteredOut);
            }
        }

        //grab references from the workspace;
        if (LOVScope.WORKSPACE.equals(lovScope)) {
            // THEMES SCOPE
            for (Map.Entry<String, Map<String, Map<String, Component>>> centralThemeComponentEntry
                    : (getPluginsLoader() == null ? Map.<String, Map<String, Map<String, Component>>>of() : getPluginsLoader().getCentralThemesWorkspaceScopeMap()).entrySet()) {
                // Key of the central theme app; it becomes part of the prefix, so equal names from
                // different apps stay distinct.
                String appId = centralThemeComponentEntry.getKey();
                if (centralThemeComponentEntry.getValue().get(componentTypeId) != null) {
                    Map<String, Component> referenceFromScope = centralThemeComponentEntry.getValue().get(componentTypeId);
                    addComponentToAvailableReference(referenceFromScope, "@/" + appId + "/", component, filter, references, filteredOut);
                }
            }
            // Workspace-wide components come next, then those scoped under `app` when it exists.
            addComponentToAvailableReference(appCtx.getComponentsFromWorkspace(componentTypeId), "@", component, filter, references, filteredOut);
            if (app != null) {
                Map<String, Component> referenceFromApp = appCtx.getComponentsFromComponentScope(app, componentTypeId);
                addComponentToAvailableReference(referenceFromApp, "@", component, filter, references, filteredOut);
            }

        }

        //grab references from the page
        if (LOVScope.PAGE.equals(lovScope) || LOVScope.PAGE_AND_GLOBAL.equals(lovScope)) {
            // The nearest page ancestor; the type check below makes sure the match really is a
            // page before its scoped components are added.
            Component ancestor = APEXLangCompilerUtils.findAncestorComponent(component, metametadata.getMapping().getPage().getPageId().getComponentTypeId());
            if (ancestor != null) {
                if (ancestor.getTypeId().equals(metametadata.getMapping().getPage().getPageId().getComponentTypeId())) {
                    Map<String, Component> referenceFromScope = appCtx.getComponentsFromComponentScope(ancestor, componentTypeId);
                    addComponentToAvailableReference(referenceFromScope, "@", component, filter, references, filteredOut);
                }
            }
        }

        // grab references from the page and global page
        if (LOVScope.PAGE_AND_GLOBAL.equals(lovScope)) {
            // Pages are keyed by their id as a string, so the global page number is turned into a
            // string key before the lookup.
            Map<String, Component> pagesMap = appCtx.getComponentsFromComponentScope(
                    app, metametadata.getMapping().getPage().getPageId().getComponentTypeId());
            Component globalPageComponent = pagesMap.get("" + appCtx.getGlobalPage());
            if (globalPageComponent != null) {
                Map<String, Component> referenceFromScope = appCtx.getComponentsFromComponentScope(globalPageComponent, componentTypeId);
                addComponentToAvailableReference(referenceFromScope, "@/", component, filter, references, filteredOut);
            }
        }

        // Theme component type id, used by the THEME scope and by the theme-ancestor block at the
        // end.
        String themeComponentTypeId = metametadata.getMapping().getTheme().getSubscribedFrom().getComponentTypeId();
        if (LOVScope.THEME.equals(lovScope)) {
            //cross app themes.
            Map<String, Map<String, Component>> centralThemeComponentMap =
                    getPluginsLoader() == null ? null : getPluginsLoader().getCentralThemesWorkspaceScopeMap().get(appCtx.getCentralThemeAppId());
            // Central theme lookup: the app's central theme id picks the map, the theme id picks
            // the theme component, and that component's scope map gives the components of the
            // requested type.
            if (centralThemeComponentMap != null) {
                Map<String, Component> externalIdComponentMap = centralThemeComponentMap.get(themeComponentTypeId);
                if (externalIdComponentMap != null && externalIdComponentMap.get(appCtx.getCentralThemeThemeId()) != null) {
                    Component themeComponent = externalIdComponentMap.get(appCtx.getCentralThemeThemeId());
                    Map<String, Map<String, Component>> compTypeExternalIdComponentMap =
                            getPluginsLoader().getCentralThemesComponentScopeMap()
                                    .get(appCtx.getCentralThemeAppId()).get(themeComponent);
                    if (compTypeExternalIdComponentMap != null
                            && compTypeExternalIdComponentMap.get(componentTypeId) != null) {

                        Map<String, Component> referenceFromScope = compTypeExternalIdComponentMap.get(componentTypeId);
                        addComponentToAvailableReference(referenceFromScope, "@/", component, filter, references, filteredOut);
                    }
                }
            }

            //local app theme
            if (app != null) {
                // The local app's current theme, found among the themes scoped under `app`, adds
                // its own scoped components with the "@" prefix.
                Map<String, Component> referenceFromWorkspace = appCtx.getComponentsFromComponentScope(app, themeComponentTypeId);
                if (referenceFromWorkspace.get(appCtx.getCurrentTheme()) != null) {
                    Component themeComponent = referenceFromWorkspace.get(appCtx.getCurrentTheme());
                    Map<String, Component> referenceFromScope = appCtx.getComponentsFromComponentScope(
                            themeComponent, componentTypeId);
                    addComponentToAvailableReference(referenceFromScope, "@", component, filter, references, filteredOut);
                }
            }
        }

        // Each Parents entry names a property on the component itself (no type given) or on its
        // direct parent (type must match). When that property holds a resolved reference,
        // components scoped under the referenced component become available.
        if (LOVScope.PARENT_PROPERTY.equals(lovScope) && parents != null) {
            for (Parents par : parents) {
                Component parent = null;
                if (par.getComponentTypeId() == null) {
                    // if the parent is not defined, use the actual component as a parent.
                    parent = component;
                } else {
                    // otherwise use the direct parent when it has the requested type.
                    if (component.getParent() != null && par.getComponentTypeId().equals(component.getParent().getTypeId())) {
                        // Only the direct parent is tested, never a higher ancestor; if the types
                        // differ, this entry adds nothing.
                        parent = component.getParent();
                    }
                }

                if (parent != null) {
                    ComponentParameter parentProperty = null;
                    if (par.getPropertyId() != null) {
                        // A property id takes precedence; otherwise a plugin attribute is used,
                        // and only when the parent's plugin name matches.
                        parentProperty = parent.getParameters().get(par.getPropertyId());
                    } else if (par.getPluginName() != null && par.getPluginAttributeStaticId() != null) {
                        if (par.getPluginName().equals(parent.getPluginName())) {
                            parentProperty = parent.getParameters().get(par.getPluginAttributeStaticId());
                        }
                    }
                    // Only reference data with a resolved target adds candidates; unresolved
                    // references are skipped.
                    if (parentProperty != null && (parentProperty.getData() instanceof APEXLangReferenceDataType)) {
                        Component parentPropertyReference = ((APEXLangReferenceDataType) parentProperty.getData()).getReferencedComponent();
                        if (parentPropertyReference != null) {
                            Map<String, Component> referenceFromScope = appCtx.getComponentsFromComponentScope(
                                    parentPropertyReference, componentTypeId);
                            addComponentToAvailableReference(referenceFromScope, "@", component, filter, references, filteredOut);
                        }
                    }
                }
            }
        }

        // When the component sits under a subscribed theme, the theme definition gives the
        // referenced app and theme ids. Components of the requested type scoped under that central
        // theme are then added, whatever lovScope is.
        Component themeAncestor = APEXLangCompilerUtils.findAncestorComponent(component, themeComponentTypeId);
        if (themeAncestor != null) {
            if (themeComponentTypeId.equals(themeAncestor.getTypeId())) {
                APEXLangCompilerUtils.ThemeDefinition td = APEXLangCompilerUtils.getThemeDefinition(
                        metametadata.getMapping().getTheme().getSubscribedFrom(), themeAncestor);
                if (td != null) {
                    Map<String, Map<String, Component>> externalIdComponentMap =
                            getPluginsLoader() == null ? null : getPluginsLoader().getCentralThemesWorkspaceScopeMap().get(td.getRefAppId());
                    if (externalIdComponentMap != null
                            && externalIdComponentMap.get(themeComponentTypeId) != null) {
                        if (getPluginsLoader().getCentralThemesComponentScopeMap()
                                .get(td.getRefAppId()) != null) {
                            Component themeComponent =
                                    externalIdComponentMap.get(themeComponentTypeId).get(td.getThemeId());
                            Map<String, Map<String, Component>> compTypeExternalIdComponentMap =
                                    getPluginsLoader().getCentralThemesComponentScopeMap().get(
                                            td.getRefAppId()).get(themeComponent);
                            if (compTypeExternalIdComponentMap != null
                                    && compTypeExternalIdComponentMap.get(componentTypeId) != null) {
                                Map<String, Component> referenceFromScope =
                                        compTypeExternalIdComponentMap.get(componentTypeId);
                                addComponentToAvailableReference(referenceFromScope, "@/", component, filter, references, filteredOut);
                            }
                        }
                    }
                }
            }
        }

        // The collections are wrapped as unmodifiable views, so callers cannot change the result.
        return ReferenceAvailability.of(references, filteredOut);
    }


    /**
     * Removes from each component every parameter whose depending-on rule makes it invisible,
     * judged against the component's current parameters.
     */
    void checkPropertyVisibleComponentParameters(List<Component> componentsParameters) {
        Set<String> componentPropertyToBeDeleted = new HashSet<>();
        for (Component currentComponent : componentsParameters) {
            for (Map.Entry<String, ComponentParameter> currentParameter : currentComponent.getParameters().entrySet()) {
                // The component type and a property definition for each parameter key must exist
                // in the metametadata; lookups are done without null checks.
                ComponentProperty componentProperty = metametadata.getComponentTypes().get(currentComponent.getTypeId()).getProperties().get(currentParameter.getKey());
                boolean propertyVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(currentComponent, componentProperty.getDependingOn(), metametadata);
                if (!propertyVisible) {
                    componentPropertyToBeDeleted.add(currentParameter.getKey());
                }
            }
            // Keys are removed only after the entry iteration finishes, because removing while
            // iterating the parameter map would break the iteration.
            for (String deletedPropertyKey : componentPropertyToBeDeleted) {
                currentComponent.getParameters().remove(deletedPropertyKey);
            }
            // Cleared so one component's hidden keys are never removed from the next component.
            componentPropertyToBeDeleted.clear();
        }
    }

    /**
     * Adds default values to each listed component and to its related components two levels deep.
     * Only the top-level component also gets required API-parameter defaults.
     */
    void addDefaultValues(List<Component> componentParameters,
                          List<APEXLangSyntaxError> errors) {
        // One try around the whole loop: the first APEXLangException stops the remaining
        // components and becomes a single ADDING_DEFAULTS_ERROR with no position.
        try {
            for (Component currentComponent : componentParameters) {
                // add default values, if a property is required.
                Set<String> componentPropertyIds = metametadata.getComponentTypes().get(currentComponent.getTypeId()).getProperties().keySet();
                for (String componentPropertyId : componentPropertyIds) {
                    // For each property of the component's type, the required API-parameter
                    // default, the depending-on default and the plugin defaults are applied in
                    // that order.
                    addDefaultValueForRequiredApiParameter(currentComponent, componentPropertyId);
                    addDefaultValueRecursiveForDependsOn(currentComponent, componentPropertyId, false, currentComponent.getTypeId());
                    addDefaultValuesForPlugin(currentComponent);
                }
                // also add default values to the related components, two levels deep
                for (Component oneToOneComponent : currentComponent.getRelatedComponentsFound()) {
                    // Related components get plugin defaults first, then depending-on defaults for
                    // each property of their own type; their related components are handled the
                    // same way.
                    addDefaultValuesForPlugin(oneToOneComponent);
                    componentPropertyIds = metametadata.getComponentTypes().get(oneToOneComponent.getTypeId()).getProperties().keySet();
                    for (String componentPropertyId : componentPropertyIds) {
                        addDefaultValueRecursiveForDependsOn(oneToOneComponent, componentPropertyId, false, oneToOneComponent.getTypeId());
                    }
                    for (Component oneToOneToOneComponent : oneToOneComponent.getRelatedComponentsFound()) {
                        addDefaultValuesForPlugin(oneToOneToOneComponent);
                        ComponentType oneToOneToOneComponentType = metametadata.getComponentTypes().get(oneToOneToOneComponent.getTypeId());
                        componentPropertyIds = oneToOneToOneComponentType.getProperties().keySet();
                        for (String componentPropertyId : componentPropertyIds) {
                            addDefaultValueRecursiveForDependsOn(oneToOneToOneComponent, componentPropertyId, false, oneToOneToOneComponent.getTypeId());
                        }
                    }
                }

            }
        } catch (APEXLangException e) {
            errors.add(new APEXLangSyntaxError(0, 0, "Failed to add default values: " + e.getMessage(), 0, "", 0, 0, "", APEXLangSyntaxError.ErrorType.ADDING_DEFAULTS_ERROR, null));
        }
    }

    //default values are added to parameters used in conditions of parameters:
    // it's needed to display the later correctly (it's existence is dependent of these)
    void addDefaultValueRecursiveDependingOnConditions(Component component, DependingOn dependingOn) {
        // A null rule adds nothing; a rule with conditions is a group and is walked recursively,
        // and each leaf adds a default for its property id in its component type.
        if (dependingOn == null) return;
        if (dependingOn.getConditions() != null) {
            for (DependingOn dependingOnConditions : dependingOn.getConditions()) {
                addDefaultValueRecursiveDependingOnConditions(component, dependingOnConditions);
            }
        } else {
            addDefaultValueRecursiveForDependsOn(component, dependingOn.getPropertyId(), false, dependingOn.getComponentTypeId());
        }
    }

    /**
     * Adds a default value for parameterId to the component, or to an ancestor of componentTypeId,
     * when the property is required and has a default. Before adding, it returns early if the
     * parameter already exists, if the raw source still holds it as pending, or if the needed
     * metadata is missing. With customAttribute set, the property comes from the plugin's custom
     * attributes matched by static id.
     */
    void addDefaultValueRecursiveForDependsOn(
            Component component,
            String parameterId,
            boolean customAttribute,
            String componentTypeId) {

        Component currComponent = component;

        // An existing parameter, whether written in the source or added earlier, always wins,
        // which also keeps repeated calls from adding a duplicate.
        ComponentParameter parameter = currComponent.getParameters().get(parameterId);

        //the parameter exists: no default value needed
        if (parameter != null) return;

        Component componentCursor;
        //this the ancestor component with raw component (so with PendingRawParameters)
        componentCursor = APEXLangCompilerUtils.findAncestorComponent(component, componentTypeId);
        // Climbs from the ancestor of the requested type to the first component that still has a
        // raw component, which holds the parameters not yet resolved.
        while (componentCursor != null && componentCursor.getRawComponent() == null) {
            componentCursor = componentCursor.getParent();
        }

        ComponentProperty componentProperty = null;
        Property property = null;
        if (customAttribute) {
            // Custom attributes are searched by static id; the first match gives both the
            // component property and the property, and with no match both stay null.
            List<ComponentPlugin.CustomAttribute> customAttributes = currComponent.getComponentPlugin().getCustomAttributes(currComponent);
            for (ComponentPlugin.CustomAttribute customAttributeLocal : customAttributes) {
                if (customAttributeLocal.getStaticId().equals(parameterId)) {
                    componentProperty = customAttributeLocal.getComponentProperty();
                    property = customAttributeLocal.getProperty();
                    break;
                }
            }
        } else {
            // Built-in properties come from the component's own type definition and from the
            // global property table, both keyed by parameterId.
            componentProperty = component.getComponentType().getProperties().get(parameterId);
            property = metametadata.getProperties().get(parameterId);
        }

        // A parameter still pending in the raw source means the source defines it, so adding a
        // default could conflict.
        if (componentProperty != null && componentCursor != null && componentCursor.getRawComponent() != null) {
            //check if this property is defined in the pending raw parameters.
            //if it's defined we don't add the default value because the component defines it.
            if (componentCursor.getRawComponent().findPendingParameter(
                    componentProperty.getGroupName(), componentProperty.getPropertyName()) != null) return;

            //this block of code handles the use case where the componentProperty doesn't define the group,
            //but it's in the default group of the ancestor component
            if (componentProperty.getGroupId() != null
                    && componentProperty.getGroupId().equals(componentCursor.getComponentType().getDefaultGroupId())) {
                // A property in the ancestor's default group may be written without a group name,
                // so the pending lookup is repeated with a null group.
                if (componentCursor.getRawComponent().findPendingParameter(
                        null, componentProperty.getPropertyName()) != null) return;

            }
        }

        ComponentType componentType = null;

        String currentComponentTypeId = (componentTypeId == null ? currComponent.getTypeId() : componentTypeId);

        if (!currComponent.getTypeId().equals(currentComponentTypeId)) {

            //look for the ancestor of the requested type
            Component componentCursorInternal = currComponent;
            do {
                if (componentCursorInternal.getParent() != null) componentCursorInternal = componentCursorInternal.getParent(); else break;
            } while (!componentCursorInternal.getTypeId().equals(currentComponentTypeId));

            //no ancestor of that type: the component type stays unknown
            if (componentCursorInternal.getTypeId().equals(currentComponentTypeId)) {
                componentType = metametadata.getComponentTypes().get(componentCursorInternal.getTypeId());
                currComponent = componentCursorInternal;
            }
        } else {
            // The component type is looked up by currentComponentTypeId; a null result ends the
            // method below.
            componentType = metametadata.getComponentTypes().get(currentComponentTypeId);
        }

        // Checked again because currComponent may have been moved to an ancestor, which may
        // already hold the parameter.
        parameter = currComponent.getParameters().get(parameterId);

        if (parameter != null) return;

        if (componentType == null) return;

        if (property == null) return;

        PropertyType propertyType;

        // The property's type supplies the data type and the fallback yes/no values used when
        // building the default.
        propertyType = metametadata.getPropertyTypes().get(property.getType());

        if (componentProperty == null) return;

        //if it's deprecated we consider it to not be mandatory, because the fact is
        //this property has been renamed, not that this property is required.
        if (property.getDeprecatedValues() != null && property.getDeprecatedValues().length > 0) {
            componentProperty.setIsRequired(false);
        }

        // Only a required property that has a default gets a value; for all others nothing is
        // added.
        boolean isRequired = component.isPropertyRequired(parameterId, customAttribute, metametadata);
        if (isRequired && componentProperty.getDefaultValue() != null) {
            //important this line should stay after the isRequired, since if there is pending unresolved elements,
            //we don't want to create a default value which could be conflicting.
            if(APEXLangCompilerUtils.hasPendingRawParameters(componentCursor, componentProperty.getDependingOn(), metametadata)) return;

            //first add default values to the parameters this property depends on
            if (componentProperty.getDependingOn() != null) {
                // Each condition is handled by property id, then by plugin attribute static id; a
                // nested group is walked recursively, so the values the visibility check reads
                // exist first.
                for (DependingOn dependingOn : componentProperty.getDependingOn().getConditions()) {
                    if (dependingOn.getPropertyId() != null) {
                        addDefaultValueRecursiveForDependsOn(currComponent, dependingOn.getPropertyId(), customAttribute, dependingOn.getComponentTypeId());
                    } else if (dependingOn.getPluginAttributeStaticId() != null) {
                        addDefaultValueRecursiveForDependsOn(currComponent, dependingOn.getPluginAttributeStaticId(), customAttribute, dependingOn.getComponentTypeId());
                    } else {
                        addDefaultValueRecursiveDependingOnConditions(currComponent, dependingOn);
                    }
                }
            }

            // Visibility is judged only after the dependencies have their defaults; a hidden
            // property gets no value.
            boolean propertyVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(currComponent, componentProperty.getDependingOn(), metametadata);
            if (propertyVisible) {
                String yesValue = property.getYesValue();
                // An empty or null yes/no value on the property falls back to its property type's
                // defaults.
                if (yesValue == null || yesValue.equals("")) {
                    yesValue = propertyType.getDefaultYesValue();
                }
                String noValue = property.getNoValue();
                if (noValue == null || noValue.equals("")) {
                    noValue = propertyType.getDefaultNoValue();
                }

                List<APEXLangSuggestion> suggestions = null;

                ApiParameter apiParameter = componentProperty.getApiParameter();
                String dataType = (apiParameter == null ? null : apiParameter.getDataType());
                String value = componentProperty.getDefaultValue();
                String plsqlValue = null;
                // For a static LOV, a default that equals a value's return value is shown by that
                // value's name, while the return value is kept as plsqlValue; for example a
                // default matching R "X" named "Ex" gives value "Ex" and plsqlValue "X".
                if (property.getLov() != null) {
                    if (LOV.LOVType.STATIC.equals(property.getLov().getType())) {
                        for (LOVValue lovValue : property.getLov().getValues()) {
                            if (value != null && value.equals(lovValue.getR())) {
                                plsqlValue = value;
                                value = lovValue.getName();
                                break;
                            }
                        }
                    }
                }

                // Boolean defaults become "true" when the default equals the yes value and "false"
                // otherwise, for example default "Y" with yes value "Y" gives "true", and
                // suggestions offer both words.
                if ("boolean".equals(propertyType.getDataType())) {
                    value = (componentProperty.getDefaultValue().equals(yesValue) ? "true" : "false");
                    suggestions = APEXLangSuggestion.fromStrings(List.of("true", "false"), APEXLangSuggestion.SuggestionType.VALUE);
                }
                // A colon-separated default becomes a newline-separated list, for example "A:B"
                // becomes "A\nB", and is passed on as multi-valued with ":" as the separator.
                String[] values = value.split(":");
                if (values.length > 1) {
                    value = String.join("\n", values);
                }

                try {
                    APEXLangDataType data = APEXLangDataTypeFactory.createDataType(
                            value, propertyType.getDataType(), yesValue, noValue, dataType, values.length > 1, ":", componentProperty.getApiExpression());
                    // For a string data type, the stored value is set back to the LOV return value
                    // so the name is used only for display.
                    if (data instanceof APEXLangStringDataType && plsqlValue != null) {
                        ((APEXLangStringDataType) data).setValue(plsqlValue);
                    }

                    // The default has no source text, so it spans the whole range, line and column
                    // of the component that receives it.
                    currComponent.addParameter(parameterId, new ComponentParameter(
                            currComponent,
                            data,
                            currComponent.getRange().getStart(),
                            currComponent.getRange().getEnd(),
                            currComponent.getRange().getStart(),
                            currComponent.getRange().getEnd(),
                            currComponent.getLine(),
                            currComponent.getColumn(),
                            false,
                            true,
                            property,
                            customAttribute,
                            false,
                            componentProperty,
                            suggestions));
                } catch (APEXLangException x) {
                    // A failed data type is logged and no parameter is added; the caller gets no
                    // error.
                    LOGGER.severe("Cannot create datatype: " + x);
                }
            }
        }


    }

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
                if (isApiParameterRequired != null && isApiParameterRequired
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
                String[] keyParts = entry.getKey().split(":");
                if (keyParts.length == 2)
                {
                    String componentTypeId = keyParts[0];
                    String propertyId = keyParts[1];
                    DeploymentValue deploymentValue = entry.getValue();

                    if (metametadata.getProperties().containsKey(propertyId))
                    {
                        Property property = metametadata.getProperties().get(propertyId);
                        // Every component is examined, but only those whose type id equals the
                        // key's type id and whose type has this property take part.
                        for (Component component : parsedComponents)
                        {
                            ComponentProperty componentProperty = component.getComponentType()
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
        String projectRoot = APEXLangCompilerUtils.determineProjectRoot(fileMap, metametadata);

        // readFileMap is called first to populate the context from all files; the component and
        // error lists it fills here are local and are not returned by this method.
        readFileMap(fileMap, compilerContext, projectRoot, errors, parsedComponents, new ArrayList<>(), true);

        // The plugin folder is taken from the file path pattern of the plugin component type,
        // namely everything before the marker "#plugin_type#/#identifier2#". For example, a
        // pattern "shared/plugins/#plugin_type#/#identifier2#" gives the prefix "shared/plugins/".
        String pluginComponentTypeId = metametadata.getPlugins().getComponentTypeId();
        String pluginComponentTypeFilePath = metametadata.getComponentTypes().get(pluginComponentTypeId).getFilePath();
        int indexPluginTypeExternalId = pluginComponentTypeFilePath
                .indexOf("#plugin_type#/#identifier2#");
        // The marker must sit after at least one character. When it is missing or at index 0, the
        // prefix is empty, and every file under the project root passes the filter below.
        String pluginsFile = indexPluginTypeExternalId > 0
                ? pluginComponentTypeFilePath.substring(0, indexPluginTypeExternalId)
                : "";
        Map<String, APEXAppFile> pluginsFileMap = fileMap.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(projectRoot + pluginsFile))
                .collect(Collectors.toMap(Entry::getKey, Entry::getValue));

        // Add an empty application file.
        pluginsFileMap.put(projectRoot + APP_ROOT_COMPONENT_PATH
                + APEXLangCompilerUtils.getFileNameExtension(metametadata), new APEXAppFile(""));

        // Compile the plugin files with a fresh compiler context
        APEXLangCompilationResult plugins = compile(pluginsFileMap, new APEXLangCompilerContext());
        // The plugin compile adds an empty application file named "application" plus the
        // metametadata's extension, replacing any plugin-folder entry with that name. Its result
        // lists every component compiled from the plugin folder, both top-level and nested.
        List<Component> pluginComponent = new ArrayList<>(plugins.getComponentsParameters());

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
     * Bundles the four values that readFileMap copies into the compiler context once every file
     * has been parsed.
     *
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
            ComponentProperty componentProperty = component.getComponentType().getProperties()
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

	/**
	 * Appends the components of every identified APEXlang file in fileMap to parsedComponents, in
	 * the order SortedFilePaths returns. Files it skips are reported as warnings, not errors.
	 */
	private void readFileMap(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext compilerContext,
			String projectRootDirectory, List<APEXLangSyntaxError> errors, List<Component> parsedComponents,
			List<APEXLangWarning> warnings, boolean gettingContext) {

		List<String> filenames = new ArrayList<String>();
		for (String filename : fileMap.keySet()) {
			if (isAPEXLangFile(filename)) {
				filenames.add(filename);
			}
		}

		SortedFilePaths.SortedFilePathsResult sortedFilePathsResult = SortedFilePaths.createSortedFilePathsFromList(
				filenames, metametadata, filenameComponentTypeMap, projectRootDirectory, null);
		// When the sorter identifies nothing but exactly one source file was given, that file is
		// still parsed with no type mapping. Its name then counts as identified, so it does not
		// also get an ignored warning. For example, a map holding only "a.apx" whose path matches
		// no type is parsed anyway.
		if (sortedFilePathsResult.getFilesIdentified().size() == 0 && filenames.size() == 1) {
			SortedFilePaths newSortedFilePaths = new SortedFilePaths(filenames.get(0), null, "", Map.of());
			sortedFilePathsResult = new SortedFilePaths.SortedFilePathsResult(List.of(newSortedFilePaths), filenames);
		}

		for (SortedFilePaths sortedFilePaths : sortedFilePathsResult.getSortedFilePaths()) {
			String filename = sortedFilePaths.getFilePath();
			// Each sorted path is used as a key back into fileMap to fetch the file text, so the
			// sorter must return the same path strings it was given.
			List<Component> originalParsedComponents = readParameters(fileMap.get(filename).getContentString(),
					filename, warnings, errors, compilerContext, fileMap, null, sortedFilePaths, gettingContext);
			for (Component component : originalParsedComponents) {
				parsedComponents.add(component);
			}
		}

		// Context values are derived only after all files are parsed, so they can come from a
		// component in any file, whatever the parse order.
		AppCtxData appCtxData = getAppCtxData(parsedComponents);
		compilerContext.setCentralThemeAppId(appCtxData.getCentralThemeAppId());
		compilerContext.setCentralThemeThemeId(appCtxData.getCentralThemeThemeId());
		compilerContext.setCurrentTheme(appCtxData.getCurrentThemeId());
		compilerContext.setGlobalPage(appCtxData.getGlobalPage());

		// Rebuilds the set of source files and removes the identified ones; whatever remains was
		// never parsed. For example, with three source files and two identified, one FILE_IGNORED
		// warning is added.
		Set<String> allFiles = fileMap.keySet();
		Set<String> remainingFiles = new HashSet<String>();
		for (String filename : allFiles) {
			if (isAPEXLangFile(filename)) {
				remainingFiles.add(filename);
			}
		}
		for (String identifiedFiles : sortedFilePathsResult.getFilesIdentified()) {
			remainingFiles.remove(identifiedFiles);
		}

		for (String unidentifiedAPEXLangFile : remainingFiles) {
			// The warning has zero positions because it points at a whole file and not at a
			// location inside it.
			warnings.add(new APEXLangWarning(0, 0, "APEXlang source file ignored.", 0, "", 0, 0,
					unidentifiedAPEXLangFile, APEXLangWarning.WarningType.FILE_IGNORED, List.of()));
		}
	}

	/**
	 * Attaches raw parameters to their components in passes, because a parameter may only resolve
	 * once others have been added. Each pass calls addAndExhaustParametersFromRawComponent on
	 * every component and totals the parameters still left pending.
	 */
	private void resolvePendingProperties(List<Component> parsedComponents, List<APEXLangWarning> warnings,
			List<APEXLangSyntaxError> errors, APEXLangCompilerContext appCtx, boolean gettingContext) {
		int countPendingRawParametersToReviewBenchmark = 0;
		for (Component parsedComponent : parsedComponents) {
			RawComponent rawComponent = parsedComponent.getRawComponent();
			// Components without a raw component have nothing pending and are left out of the
			// count.
			if (rawComponent == null) {
				continue;
			}
			Collection<RawParameter> rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent,
					rawComponent, false, warnings, errors, appCtx, gettingContext);
			countPendingRawParametersToReviewBenchmark += rawParametersToReview.size();
		}

		// Repeat until no more pending parameters can be resolved
		while (countPendingRawParametersToReviewBenchmark > 0) {
			int currentCount = 0;
			for (Component parsedComponent : parsedComponents) {
				RawComponent rawComponent = parsedComponent.getRawComponent();
				if (rawComponent == null) {
					continue;
				}
				Collection<RawParameter> rawParametersToReview = addAndExhaustParametersFromRawComponent(
						parsedComponent, rawComponent, false, warnings, errors, appCtx, gettingContext);
				currentCount += rawParametersToReview.size();
			}
			if (countPendingRawParametersToReviewBenchmark == currentCount) {
				break;
			} else {
				countPendingRawParametersToReviewBenchmark = currentCount;
			}
		}

		// Reached with a nonzero count only when the loop stalled. One more pass collects each
		// component's leftovers.
		if (countPendingRawParametersToReviewBenchmark > 0) {
			for (Component parsedComponent : parsedComponents) {
				RawComponent rawComponent = parsedComponent.getRawComponent();
				if (rawComponent == null) {
					continue;
				}
				Collection<RawParameter> rawParametersToReview = addAndExhaustParametersFromRawComponent(
						parsedComponent, rawComponent, false, warnings, errors, appCtx, gettingContext);
				if (rawParametersToReview.size() > 0) {
					for (RawParameter rawParameter : rawParametersToReview) {
						// Each leftover is retried through addParameterIntoComponent with the
						// sixth argument set to true. Any that it still rejects produce an
						// INVALID_PROPERTY error.
						if (!addParameterIntoComponent(parsedComponent, rawParameter, warnings, errors,
								rawComponent.getFilename(), true, false, appCtx, gettingContext)) {
							// The error span is the component's external identifier range when it
							// exists. Otherwise it is the component's whole range.
							Range externalIdentifierRange = rawComponent.getExternalIdentifierRange();
							if (externalIdentifierRange == null) {
								externalIdentifierRange = new Range(rawComponent.getRangeStart(),
										rawComponent.getRangeEnd());
							}
							errors.add(new APEXLangSyntaxError(rawComponent.getLine(), rawComponent.getColumn(),
									"Invalid property: " + rawComponent.getExternalIdentifierValue(),
									externalIdentifierRange.getStart(), rawComponent.getExternalIdentifierValue(),
									externalIdentifierRange.getStart(), externalIdentifierRange.getEnd(),
									rawComponent.getFilename(), APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null));
						}
					}
				}
			}
		}
	}

	/**
	 * Works in three stages. First, components whose type declares an external file are tied to
	 * the file named by their fileName property. Second, parameters marked as multiline files get
	 * their value from the file they name. Third, files in static-file folders that no component
	 * has claimed become new components.
	 */
	private void resolveExternalFiles(List<Component> parsedComponents, List<APEXLangSyntaxError> errors,
			Map<String, APEXAppFile> fileMap) {
		List<Component> existingExternalFileComponents = new ArrayList<Component>();
		for (Component currentComponent : parsedComponents) {
			Map<String, ComponentParameter> componentParameters = currentComponent.getParameters();
			if (currentComponent.getComponentType().getExternalFile() != null) {
				// External component
				try {
					ComponentParameter fileNameParameter = componentParameters
							.get(currentComponent.getComponentType().getExternalFile().getFileNamePropertyId());
					String relativeDirectory;
					String componentFilesRootDirectory;
					// The directory is the text before the last "/" of the component's filename,
					// or empty when there is none. So "pages/p1.apx" gives "pages", and a bare
					// "p1.apx" gives "", which becomes a root of "/" plus the type's path.
					int lastDirectoryIndex = currentComponent.getFilename().lastIndexOf("/");
					relativeDirectory = currentComponent.getFilename().substring(0, lastDirectoryIndex >= 0 ? lastDirectoryIndex : 0);
					componentFilesRootDirectory = relativeDirectory + "/" + currentComponent.getComponentType().getExternalFile().getPath();
					// Every fileMap key under the root, with the root prefix removed, becomes a
					// value suggestion. The list goes on the errors below and on the identifier
					// parameter.
					List<APEXLangSuggestion> suggestions = fileMap.keySet().stream().filter(path -> path.startsWith(componentFilesRootDirectory))
						.map(path -> new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.VALUE, path.substring(componentFilesRootDirectory.length())))
						.collect(Collectors.toUnmodifiableList());
					// Without a file name nothing can be looked up, so the component is reported
					// as MISSING_REQUIRED_PROPERTY and skipped.
					if (fileNameParameter == null || fileNameParameter.getValue() == null) {
						// error
						errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(),
								"fileName property not found", currentComponent.getRange().getStart(), "",
								currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
								currentComponent.getFilename(),
								APEXLangSyntaxError.ErrorType.MISSING_REQUIRED_PROPERTY, suggestions));
						continue;
					}

					String fileName = fileNameParameter.getValue();
					// The file name is joined to the root with no separator added, and the result
					// must match a fileMap key exactly.
					String externalFileName = componentFilesRootDirectory + fileName;
					componentParameters.get(currentComponent.getIdentifierPropertyId()).setSuggestions(suggestions);
					APEXAppFile externalFile = fileMap.get(externalFileName);

					if (externalFile == null) {
						errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(),
								"referenced file " + externalFileName + " in the fileName property is not found",
								currentComponent.getRange().getStart(), "", currentComponent.getRange().getStart(),
								currentComponent.getRange().getEnd(), currentComponent.getFilename(),
								APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
						continue;
					}
					// On a match, the component records the path and the file, and its
					// file-content property is replaced by a parameter built from the fixed
					// expression text. The output data type comes from the property's API
					// parameter.
					currentComponent.setExternalFilePath(externalFileName);
					currentComponent.setExternalFileHexContent(externalFile);
					ComponentType.ComponentProperty fileContentComponentProperty = currentComponent.getComponentType()
							.getProperties().get(currentComponent.getComponentType().getExternalFile().getFileContentPropertyId());
					ComponentType.ApiParameter apiParameter = fileContentComponentProperty.getApiParameter();
					String outputDataType = apiParameter == null ? null : apiParameter.getDataType();
					ComponentType.ComponentProperty componentProperty = new ComponentType.ComponentProperty();
					componentProperty.setApiParameter(apiParameter);
					componentParameters.put(currentComponent.getComponentType().getExternalFile().getFileContentPropertyId(), new ComponentParameter(currentComponent, APEXLangDataTypeFactory.createDataType(
											Transpiler.PLSQL_PLACEHOLDER_EXT_FILE_PARAM_VALUE, "string", outputDataType, componentProperty.getApiExpression()), currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
											currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getLine(), currentComponent.getColumn(), false, false,
											metametadata.getProperties().get(currentComponent.getComponentType().getExternalFile().getFileContentPropertyId()), false, false,
											componentProperty, null));
					// Recording the component here lets the static-file scan below skip the file
					// it already claims.
					existingExternalFileComponents.add(currentComponent);
				} catch (APEXLangException e) {
					errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(),
							e.getMessage(), currentComponent.getRange().getStart(), "",
							currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
							currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, null));
				}
			}

			// Parameters whose content is read from a separate file
			for (String currentParameterKey : componentParameters.keySet()) {
				ComponentParameter currentParameter = componentParameters.get(currentParameterKey);
				// For these parameters the written value is a file name, not the content itself.
				if (currentParameter.isMultilineFile()) {
					String fileName = currentParameter.getValue();
					ComponentType currentComponentType = currentComponent.getComponentType();
					ComponentType.ComponentProperty componentProperty = currentComponentType.getProperties()
							.get(currentParameterKey);
					String externalFilePath = componentProperty.getExternalFilePath();
					String relativeDirectory;
					int lastDirectoryIndex = currentComponent.getFilename().lastIndexOf("/");
					relativeDirectory = currentComponent.getFilename().substring(0, lastDirectoryIndex >= 0 ? lastDirectoryIndex : 0);
					String sourceFilePath;
					// The file is looked up under the component's directory plus the property's
					// external path, if one is set. For example, "pages" with path "js/" and value
					// "a.js" gives "pages/js/a.js". With no path set it gives "pages/a.js".
					if (externalFilePath != null && !externalFilePath.equals("")) {
						sourceFilePath = relativeDirectory + "/" + externalFilePath;
					} else {
						sourceFilePath = relativeDirectory + "/";
					}
					String externalFileName = sourceFilePath + fileName;
					APEXAppFile externalFile = fileMap.get(externalFileName);
					// Suggestions list the non-APEXlang files under the same folder, relative to
					// that folder.
					List<String> suggestedFiles = fileMap.keySet().stream()
						.filter(file -> file.startsWith(sourceFilePath) && !isAPEXLangFile(file))
						.map(file -> file.replace(sourceFilePath, "")).collect(Collectors.toList());
					List<APEXLangSuggestion> suggestions = APEXLangSuggestion.fromStrings(suggestedFiles, APEXLangSuggestion.SuggestionType.VALUE);
					currentParameter.setSuggestions(suggestions);
					if (externalFile == null) {
						errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(),
								"referenced file " + externalFileName + " in the "
										+ currentParameter.getProperty().getName() + "File property is not found",
								currentComponent.getRange().getStart(), "", currentComponent.getRange().getStart(),
								currentComponent.getRange().getEnd(), currentComponent.getFilename(),
								APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
						continue;
					}

					ComponentType.ApiParameter apiParameter = currentParameter.getComponentProperty().getApiParameter();
					String outputDataType = apiParameter == null ? null : apiParameter.getDataType();
					// A blob output type makes the component carry the file and replaces this
					// parameter with one built from the fixed expression text, in the same way as
					// the external-file components above.
					if (outputDataType != null && outputDataType.equals("blob")) {
						// blob
						currentComponent.setExternalFilePath(externalFileName);
						currentComponent.setExternalFileHexContent(externalFile);
						try {
							componentParameters.put(currentParameterKey, new ComponentParameter(currentComponent, APEXLangDataTypeFactory.createDataType(Transpiler.PLSQL_PLACEHOLDER_EXT_FILE_PARAM_VALUE, "string", outputDataType, componentProperty.getApiExpression()), currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
													currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getLine(), currentComponent.getColumn(), false, false,
													currentParameter.getProperty(), false, false, componentProperty, null));
						} catch (APEXLangException e) {
							errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(),
									e.getMessage(), currentComponent.getRange().getStart(), "",
									currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
									currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, null));
						}
					}

					// The parameter object read at the start of this iteration gets the file's
					// text when its data is a string type. Any other type only logs a warning.
					APEXLangDataType parameterData = currentParameter.getData();
					if (parameterData instanceof APEXLangStringDataType) {
						// varchar
						((APEXLangStringDataType) parameterData).setValue(externalFile.getContentString());
					} else {
						LOGGER.warning("Something is wrong with metametadata!");
					}
				}
			}
		}
		// Collects every component type that declares an external file definition, keyed by type
		// id, to scan for files that no component claims.
		Map<String, ComponentType> externalFileComponentTypesMap = metametadata.getComponentTypes().entrySet().stream()
				.filter(entry -> entry.getValue().getExternalFile() != null)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		for (String fileComponentTypeId : externalFileComponentTypesMap.keySet()) {
			ComponentType fileComponentType = externalFileComponentTypesMap.get(fileComponentTypeId);
			// With no parent, no parent id, or parent id "1000", one scan runs at the type's full
			// path with "application" removed.
			if (fileComponentType.getParent() == null || fileComponentType.getParent().getComponentTypeId() == null || fileComponentType.getParent().getComponentTypeId().equals(APP_ROOT_COMPONENT_TYPE_ID)) {
				String staticFilePath = APEXLangCompilerUtils.getFullFilePath(fileComponentType, metametadata)
						.replace(APP_ROOT_COMPONENT_PATH, "");
				Map<String, APEXAppFile> externalFilesMap = fileMap.entrySet().stream()
						.filter(entry -> !isAPEXLangFile(entry.getKey()) && entry.getKey().startsWith(staticFilePath))
						.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
				processImplicitExternalFiles(parsedComponents, errors, externalFilesMap,
											existingExternalFileComponents, fileComponentTypeId, fileComponentType,
											staticFilePath, null);
			} else {
								// Associated component
								List<Component> validComponents = parsedComponents.stream().filter(entry -> entry.getTypeId()
										.equals(fileComponentType.getParent().getComponentTypeId())).toList();
								for (Component component : validComponents) {
									// When the filename has no "/", lastIndexOf gives -1, so the
									// substring end is 0 and the folder prefix is empty.
									String staticFilePath = component.getFilename().substring(0, component.getFilename().lastIndexOf("/") + 1)
											+ fileComponentType.getFilePath().replace("#ext#", "");
									Map<String, APEXAppFile> externalFilesMap = fileMap.entrySet().stream()
											.filter(entry -> !isAPEXLangFile(entry.getKey())
													&& entry.getKey().startsWith(staticFilePath))
											.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
									processImplicitExternalFiles(parsedComponents, errors, externalFilesMap,
											existingExternalFileComponents, fileComponentTypeId, fileComponentType,
											staticFilePath, component);
								}
							}
		}
	}

	/**
	 * Creates one component for each file in externalFilesMap whose exact path is not already
	 * recorded by a component in existingExternalFileComponents. It fills in the content, file
	 * name, MIME type and character set parameters of each new component.
	 */
	private void processImplicitExternalFiles(List<Component> parsedComponents, List<APEXLangSyntaxError> errors,
											  Map<String, APEXAppFile> externalFilesMap,
											  List<Component> existingExternalFileComponents, String fileComponentTypeId,
											  ComponentType fileComponentType, String staticFilesPath, Component parent) {
		for (String fullFileName : externalFilesMap.keySet()) {
			boolean fileImported = false;
			for (Component existingComponent : existingExternalFileComponents) {
				// Matching uses the whole path string, so the same file written under a different
				// path is treated as new.
				if (fullFileName.equals(existingComponent.getExternalFilePath())) {
					// file is already imported, don't do anything
					fileImported = true;
					break;
				}
			}
			if (!fileImported) {
				// Imported for the first time
				Component newComponent = new Component(fileComponentTypeId, fileComponentType,
						fileComponentType.getParent() == null ? null : fileComponentType.getParent().getComponentTypeId(), new RawComponent(null, null, 0, 0, 0, 0,
								null, "", null, null, null),
						parent, null,
						componentTypeGenealogy.get(fileComponentTypeId));
				newComponent.setExternalFilePath(fullFileName);
				newComponent.setExternalFileHexContent(externalFilesMap.get(fullFileName));
				addParameterIntoComponent(newComponent,
						newComponent.getComponentType().getExternalFile().getFileContentPropertyId(),
						Transpiler.PLSQL_PLACEHOLDER_EXT_FILE_PARAM_VALUE, errors);
						// The fileName value is the path relative to the scanned folder. For
						// example, folder "files" and file "files/img/a.png" give "img/a.png".
						String fileNamePropertyValue = fullFileName.replace(staticFilesPath + "/", "");
						addParameterIntoComponent(newComponent,
								newComponent.getComponentType().getExternalFile().getFileNamePropertyId(),
								fileNamePropertyValue, errors);
						// Files.probeContentType may return null as well as throw. Both cases end
						// with application/octet-stream.
						Path path = new File(fullFileName).toPath();
						String mimeTypePropertyValue = DEFAULT_EXT_FILE_MIME_TYPE;
						try {
							mimeTypePropertyValue = Files.probeContentType(path);
						} catch (IOException e) {
							LOGGER.warning("Could not determine mime type for file " + fullFileName + "\ndefaulting to application/octet-stream");
						}
						addParameterIntoComponent(newComponent,
								newComponent.getComponentType().getExternalFile().getMimeTypePropertyId(),
								mimeTypePropertyValue==null ? DEFAULT_EXT_FILE_MIME_TYPE : mimeTypePropertyValue, errors);
						// The character set is always set to utf-8, whatever the file's actual
						// content.
						addParameterIntoComponent(newComponent,
								newComponent.getComponentType().getExternalFile().getFileCharacterSetPropertyId(),
								DEFAULT_EXT_FILE_CHARSET, errors);
						// Appending to parsedComponents makes the new component part of the
						// result. Recording it as claimed keeps a later scan of the same folder,
						// for another parent, from importing the file again.
						parsedComponents.add(newComponent);
						existingExternalFileComponents.add(newComponent);
					}
		}
	}

    /**
     * Only adds FILENAME_MISMATCH warnings; a file whose name does not match the pattern, or which
     * has no parsed page component, is passed over without any message.
     */
    private void validateFiles(Map<String, APEXAppFile> fileMap, List<Component> parsedComponents, List<APEXLangSyntaxError> errors, List<APEXLangWarning> warnings) {
        // Type id of page components, used to pick the one page component belonging to each file.
        String pageCompTypeId = metametadata.getMapping().getPage().getPageId().getComponentTypeId();
        for (Map.Entry<String, APEXAppFile> entry : fileMap.entrySet()) {
            String filepath = entry.getKey();
            // Splits only on forward slashes; a file is treated as a page when its immediate
            // parent directory is exactly "pages", e.g. "app/pages/p10-home.apx".
            String[] chunks = filepath.split("[\\/]");
            // file is a page file
            if (chunks.length > 1 && "pages".equals(chunks[chunks.length - 2])) {
                String filename = chunks[chunks.length - 1];
                Matcher matcher = PAGE_FILENAME_PATTERN.matcher(filename);
                if (matcher.matches()) {
                    // Compares the component's filename with the full map key, not the bare name,
                    // so components must carry the same path form as fileMap; the first matching
                    // page component wins.
                    Component pageComp = parsedComponents.stream().filter(c -> c.getFilename() != null && c.getFilename().equals(filepath) && pageCompTypeId.equals(c.getTypeId())).findFirst().orElse(null);
                    if (pageComp != null) {
                        String pageId = pageComp.getExternalIdentifier();
                        if (pageId != null) {
                            try {
                                // Parsing both sides as integers ignores leading zeros, so
                                // "p0010.apx" agrees with page id "10". A non-numeric id throws
                                // here; the catch skips only the number check, and the alias check
                                // below still runs.
                                Integer pageInSource = Integer.parseInt(pageId),
                                        pageNumberInFileName =  Integer.parseInt(matcher.group(1));
                                if (!pageInSource.equals(pageNumberInFileName)) {
                                    // The warning is placed at the identifier parameter's position
                                    // and range, which is where the page number is written in the
                                    // source.
                                    ComponentParameter cp = pageComp.getParameters().get(pageComp.getIdentifierPropertyId());
                                    warnings.add(
                                            new APEXLangWarning(
                                                    cp.getLine(),
                                                    cp.getColumn(),
                                                    PAGE_NUMBER_DOES_NOT_MATCH,
                                                    cp.getColumn(),
                                                    cp.getProperty().getName(),
                                                    cp.getRange().getStart(),
                                                    cp.getRange().getEnd(),
                                                    filepath,
                                                    APEXLangWarning.WarningType.FILENAME_MISMATCH,
                                                    null)
                                    );
                                }
                            } catch (NumberFormatException e) {
                                // non-numeric page id: no page number check
                            }
                            // Empty for names with no alias part, such as "p10.apx", in which case
                            // no alias check is made.
                            String pageAliasInFileName = matcher.group(2);
                            if (pageAliasInFileName != null && !pageAliasInFileName.isEmpty()) {
                                // Scans every property whose name is "alias". The comparison
                                // ignores case, so "p10-Home.apx" agrees with the alias "home". A
                                // page with no alias parameter gets no warning.
                                for (Map.Entry<String, ComponentType.ComponentProperty> e : pageComp.getComponentType().getProperties().entrySet()) {
                                    if ("alias".equals(e.getValue().getPropertyName())) {
                                        ComponentParameter cp = pageComp.getParameters().get(e.getKey());
                                        if (cp != null && !pageAliasInFileName.equalsIgnoreCase(cp.getValue())) {
                                            warnings.add(
                                                    new APEXLangWarning(
                                                            cp.getLine(),
                                                            cp.getColumn(),
                                                            PAGE_ALIAS_DOES_NOT_MATCH,
                                                            cp.getColumn(),
                                                            cp.getProperty().getName(),
                                                            cp.getRange().getStart(),
                                                            cp.getRange().getEnd(),
                                                            filepath,
                                                            APEXLangWarning.WarningType.FILENAME_MISMATCH,
                                                            null)
                                            );
                                        }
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
     * Puts a parameter under propertyId, replacing any existing entry. The value is converted from
     * "string" to the API parameter's data type. All position fields are zero because the value
     * has no place in the source text. If conversion fails, an error is recorded and the map is
     * left unchanged.
     */
    private void addParameterIntoComponent(Component component, String propertyId, String value, List<APEXLangSyntaxError> errors) {
        Map<String, ComponentParameter> componentParameters = component.getParameters();
        // propertyId must be a property of the component's own type, since its API parameter is
        // read on the next line.
        ComponentType.ComponentProperty fileContentComponentProperty = component.getComponentType().getProperties().get(propertyId);

        ComponentType.ApiParameter apiParameter = fileContentComponentProperty.getApiParameter();
        // With no API parameter, null is passed as the output data type.
        String outputDataType = apiParameter == null ? null : apiParameter.getDataType();

        // A fresh property descriptor that carries only the API parameter; it is stored on the new
        // ComponentParameter in place of the type's own descriptor.
        ComponentType.ComponentProperty componentProperty = new ComponentType.ComponentProperty();
        componentProperty.setApiParameter(apiParameter);

        try {
            componentParameters.put(propertyId, new ComponentParameter(component,
                    APEXLangDataTypeFactory.createDataType(
                            value,
                            "string",
                            outputDataType,
                            componentProperty.getApiExpression()
                    ),
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    false,
                    false,
                    metametadata.getProperties().get(propertyId),
                    false,
                    false,
                    componentProperty,
                    null
            ));
        } catch (APEXLangException e) {
            // The error is anchored at the component itself, and its text pairs the property name
            // with the raw value, e.g. "alias:home".
            errors.add(new APEXLangSyntaxError(
                    component.getLine(),
                    component.getColumn(),
                    e.getMessage(),
                    component.getRange().getStart(),
                    fileContentComponentProperty.getPropertyName() + ":" + value,
                    component.getRange().getStart(),
                    component.getRange().getEnd(),
                    component.getFilename(),
                    APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null)
            );
        }
    }

    /**
     * Returns "" when no generated-artifacts path is configured. Otherwise it joins every .sql
     * file under that path prefix, each preceded by a newline, so two files give "\nA\nB". The
     * text of each file comes from its toString().
     */
    private String getGeneratedSQLArtifacts(Map<String, APEXAppFile> fileMap) {
        String generatedSQLArtifiacts = "";
        if (getMetametadata().getGeneratedArtifactsPath() != null) {
            Map<String, String> sqlReportsMap = fileMap.entrySet().stream()
                    .filter(entry -> entry.getKey().startsWith(getMetametadata().getGeneratedArtifactsPath()) && entry.getKey().endsWith(".sql"))
                    .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().toString()));

            // Collectors.toMap builds a map with no fixed iteration order, so the order of files
            // in the result is not stable from run to run.
            for (String file : sqlReportsMap.keySet()) {
                generatedSQLArtifiacts += "\n" + sqlReportsMap.get(file);
            }
        }
        return generatedSQLArtifiacts;
    }

    /**
     * Gets a List of Strings representing each possible references
     * selectable for a property in the passed component
     *
     * @param property The property
     * @param component Component from where References are available
     * @param appCtx Compiler context
     * @return List containing available references
     */
    @Deprecated
    public List<String> getAvailableReferences(Property property, Component component, APEXLangCompilerContext appCtx) {
        // Resolves the id through inversePropertyIdMap and reads the property from the component's
        // own type; when either lookup fails, an empty list is returned.
        String propertyId = inversePropertyIdMap.get(property);
        ComponentType.ComponentProperty componentProperty = component.getComponentType().getProperties().get(propertyId);
        if (componentProperty == null)
            return List.of();
        Map<String, Location> refLocations = this.getReferenceAvailabilityLocations(property, componentProperty, component, appCtx);
        // The names are the keys of the availability map, sorted in natural string order.
        List<String> ret = new ArrayList<>(refLocations.keySet());
        ret.sort(Comparator.naturalOrder());
        return ret;
    }

    /**
     * Searches for the location where a reference was declared
     *
     * @param propertyId The property key
     * @param component Component from where References are available
     * @param appCtx Compiler context
     * @param reference The reference to look up
     * @return Location of the reference, or null if it is not available
     */
    public Location getReferenceLocation(String propertyId, Component component, APEXLangCompilerContext appCtx, String reference) {
        // Both lookups must succeed: the property must be known globally and also defined on the
        // component's type, found by its type id.
        Property property = getMetametadata().getProperties().get(propertyId);
        ComponentType.ComponentProperty componentProperty = getMetametadata().getComponentTypes().get(component.getTypeId()).getProperties().get(propertyId);
        if (property != null && componentProperty != null) {
            Map<String, Location> refLocations = this.getReferenceAvailabilityLocations(property, componentProperty, component, appCtx);
            // Null when the reference is not one of the names available to this component.
            return refLocations.get(reference);
        } else {
            return null;
        }
    }

    /**
     * Gets a List of Strings representing each possible references
     * selectable for a property in the passed component
     *
     * @param propertyId The property id
     * @param component Component from where References are available
     * @param appCtx Compiler context
     * @return List containing available references
     */
    public List<String> getAvailableReferences(String propertyId, Component component, APEXLangCompilerContext appCtx) {
        // Same resolution as getReferenceLocation(String, ...), but returns all available names
        // sorted instead of a single location.
        Property property = getMetametadata().getProperties().get(propertyId);
        ComponentType.ComponentProperty componentProperty = getMetametadata().getComponentTypes().get(component.getTypeId()).getProperties().get(propertyId);
        if (property != null && componentProperty != null) {
            Map<String, Location> refLocations = this.getReferenceAvailabilityLocations(property, componentProperty, component, appCtx);
            List<String> ret = new ArrayList<>(refLocations.keySet());
            ret.sort(Comparator.naturalOrder());
            return ret;
        } else {
            // An unknown property, or one not defined on this type, gives an empty list rather
            // than null.
            return List.of();
        }
    }

    /**
     * Searches for the location where a reference was declared
     *
     * @param property The property
     * @param component Component from where References are available
     * @param appCtx Compiler context
     * @param reference The reference to look up
     * @return Location of the reference, or null if it is not available
     */
    @Deprecated
    public Location getReferenceLocation(Property property, Component component, APEXLangCompilerContext appCtx, String reference) {
        // Resolves the id through inversePropertyIdMap and reads the property from the component's
        // own type, then looks the reference up in the availability map.
        String propertyId = inversePropertyIdMap.get(property);
        ComponentType.ComponentProperty componentProperty = component.getComponentType().getProperties().get(propertyId);
        if (componentProperty == null)
            return null;
        Map<String, Location> refLocations = this.getReferenceAvailabilityLocations(property, componentProperty, component, appCtx);
        return refLocations.get(reference);
    }

    /**
     * Gets the suggestions at an offset in a file of the compiler context.
     *
     * @param compilerContext Compiler context
     * @param fileName Name of the file
     * @param offset Offset in the file
     * @return a list of suggestions, or null if the file is not in the context
     */
    public List<APEXLangSuggestion> getSuggestions(APEXLangCompilerContext compilerContext, String fileName, int offset) {
        // Null only when the file is absent from the context's own file map; a known file may
        // still give an empty list.
        if (compilerContext.getFileMap().containsKey(fileName)) {
            // A component type is offered only if it has a parent type and isValidParent accepts
            // the given component as that parent.
            APEXLangSuggestionProvider suggestionProvider = new APEXLangSuggestionProvider(this, compilerContext, fileName, offset, (component, componentType) -> {
                      return componentType.getParent() != null && isValidParent(component, componentType);
                    }
            );
            return suggestionProvider.getSuggestions();
        }
        return null;
    }

    @Deprecated
    public List<APEXLangSuggestion> getSuggestions(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext compilerContext, String fileName, int offset) {
        // The fileMap argument is ignored; the context's own file map is used instead.
        return getSuggestions(compilerContext, fileName, offset);
    }

    /**
     * Inverts each type's parent link into parent type id → (child type id → Parent descriptor).
     * If a region's parent is the page, the region's Parent is found under the page id, then the
     * region id. Types with no children get no entry.
     */
    private static Map<String, Map<String, ComponentType.Parent>> buildChildComponentParents(Metametadata metametadata) {
        Map<String, Map<String, ComponentType.Parent> > parents = new HashMap<>();
        for (Map.Entry<String, ComponentType> entry : metametadata.getComponentTypes().entrySet()) {
            String childComponentTypeId = entry.getKey();
            ComponentType.Parent parent = entry.getValue().getParent();
            if (parent != null) {
                String parentComponentTypeId = parent.getComponentTypeId();
                if (!parents.containsKey(parentComponentTypeId)) {
                    parents.put(parentComponentTypeId, new HashMap<>());
                }
                parents.get(parentComponentTypeId).put(childComponentTypeId, parent);
            }
        }
        return parents;
    }

    /**
     * For each type, lists its ancestors nearest first by following parent links until a type has
     * no parent. An item under a region under a page gives [region, page]; a root type gets an
     * empty list.
     */
    private static Map<String, List<ComponentType> > buildComponentTypeGenealogyMap(Metametadata metametadata) {
        Map<String, List<ComponentType>> genealogyMap = new HashMap<>();
        for (Map.Entry<String, ComponentType> entryComponentType : metametadata.getComponentTypes().entrySet()) {
            List<ComponentType> genealogyList = new ArrayList<>();
            genealogyMap.put(entryComponentType.getKey(), genealogyList);
            // This is the same object as entryComponentType.getValue(); the walk starts here and
            // adds only ancestors, never the type itself.
            ComponentType currCompType = metametadata.getComponentTypes().get(entryComponentType.getKey());
            do {
                if (currCompType.getParent() != null) {
                    currCompType = metametadata.getComponentTypes().get(currCompType.getParent().getComponentTypeId());
                    genealogyList.add(currCompType);
                } else {
                    currCompType = null;
                }
            } while (currCompType != null);
        }
        return genealogyMap;
    }

    /**
     * Bundles a resolved property with the component that should receive it. It is an inner class,
     * so each instance is tied to a compiler instance.
     */
    private class PropertyCandidate {
        private Property property;
        private String propertyKey;
        private ComponentType.ComponentProperty componentProperty;
        /**
         * Boxed, so it may be null; calling code that unboxes it would then throw a
         * NullPointerException.
         */
        private Boolean pluginProperty;
        private Component componentToAssignProperty;
        private boolean isMultilineFile;

        public PropertyCandidate(Property property, String propertyKey, ComponentType.ComponentProperty componentProperty, Boolean pluginProperty, Component componentToAssignProperty) {
            this.property = property;
            this.propertyKey = propertyKey;
            this.componentProperty = componentProperty;
            this.pluginProperty = pluginProperty;
            this.componentToAssignProperty = componentToAssignProperty;
        }

        /**
         * Delegates to the five-argument constructor and then sets the flag; with that constructor
         * the flag stays false.
         */
        public PropertyCandidate(Property property, String propertyKey, ComponentType.ComponentProperty componentProperty, Boolean pluginProperty, Component componentToAssignProperty, boolean isMultilineFile) {
            this(property, propertyKey, componentProperty, pluginProperty, componentToAssignProperty);
            this.isMultilineFile = isMultilineFile;
        }

        public String getPropertyKey() {
            return propertyKey;
        }

        public Component getComponentToAssignProperty() {
            return componentToAssignProperty;
        }

        /**
         * Returns the boxed value as stored, so null is passed through unchanged.
         */
        public Boolean isPluginProperty() {
            return pluginProperty;
        }

        public Property getProperty() {
            return property;
        }

        public ComponentType.ComponentProperty getComponentProperty() {
            return componentProperty;
        }

        public boolean isMultilineFile() {
            return isMultilineFile;
        }

    }
}
