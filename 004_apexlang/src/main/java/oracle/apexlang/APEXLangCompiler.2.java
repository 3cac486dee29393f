/*
 * Builds and caches one compiler per supported metadata version, and parses APEXLang source into
 * components. For each version, getInstance reads the metametadata, the central theme app files
 * and the native plugin files from one bundled zip resource, then wires them into a new compiler
 * through the protected factory. readParameters lexes and parses a file with ANTLR, caching raw
 * components per filename in the caller's APEXLangCompilerContext. It converts them to components,
 * recursively reads child files described by a SortedFilePaths tree, and registers components with
 * an external identifier as referencable under their file. findComponentForName and its helpers
 * resolve a raw component's type name to a component type id, using the file path or the parent
 * component.
 */
package oracle.apexlang;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apexlang.antlr.APEXLangLexer;
import oracle.apexlang.antlr.APEXLangParser;
import oracle.apexlang.core.APEXLangCentralThemeLoader;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangErrorListener;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangFileWriter;
import oracle.apexlang.core.APEXLangNativePluginsCentralThemesLoader;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentRelation;
import oracle.apexlang.core.DeploymentFileProperty;
import oracle.apexlang.core.FilePathComponentType;
import oracle.apexlang.core.RawComponent;
import oracle.apexlang.core.SortedFilePaths;
import oracle.apexlang.core.Transpiler;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.MetametadataParser;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

/**
 * APEXLang compiler, transpiling Oracle APEX applications.
 */
public class APEXLangCompiler {

	private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());

	private Metametadata metametadata;
	/**
	 * Maps each Property object back to its id key from the metametadata; when two ids hold equal
	 * properties, the one iterated later replaces the earlier.
	 */
	private Map<Property, String> inversePropertyIdMap;
	private APEXLangNativePluginsCentralThemesLoader pluginsLoader;
	private Map<String, APEXLangCompilerContext> centralThemes;
	private Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship;

	private Map<String, FilePathComponentType> filenameComponentTypeMap;
	private Map<String, Map<String, ComponentType.Parent>> childComponentParents; // child -> <parent,parent data>
	private Map<String, List<ComponentType>> componentTypeGeneaolgy; // child -> ordered parents

	/**
	 * Holds one compiler per resolved version string and is shared across threads; the code shown
	 * only adds entries and never removes them.
	 */
	private static Map<String, APEXLangCompiler> instanceMap = new ConcurrentHashMap<>();

	/**
	 * Version key used when the caller passes null or a version missing from supportedVersions.
	 */
	private static String DEFAULT_COMPILER_VERSION = "default";

	private String version;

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
		newInstance.componentTypeGeneaolgy = buildComponentTypeGenealogyMap(metametadata);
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
		Map<String, Map<String, APEXAppFile>> deliveredApps = new HashMap<>();
		Map<String, APEXAppFile> allApxFilesInZip = Map.of();
		try (InputStream input = APEXLangCompiler.class.getClassLoader().getResourceAsStream(resourceFileName)) {
			// Only ".apx" or ".apex" files at least one folder below central-themes pass the
			// filter, so every kept path has at least four segments.
			List<String> filters = Collections.singletonList("^apexlangmeta/central-themes/.*/[^/.]*[.]ape?x$");
			allApxFilesInZip = new FileLoader().getFilesFromZipInputStream(input, filters);
			Set<String> paths = new HashSet<>(allApxFilesInZip.keySet());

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
		for (var rc : rawComponents) {
			rc.initPendingParameters();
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

				if (componentTypeDependencies.containsKey(externalIdentifier) == false) {
					componentTypeDependencies.put(externalIdentifier, new HashSet<>());
				}

				componentTypeDependencies.get(externalIdentifier).add(component);
			}
		}
		if (referencables.isEmpty() == false) {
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
		if (isValid == false) {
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


}
