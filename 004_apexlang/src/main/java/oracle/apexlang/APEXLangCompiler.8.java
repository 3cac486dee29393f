/*
 * Turns a map of project files into parsed components and fills in the compiler context.
 * readFileMap picks the APEXlang source files, orders them with SortedFilePaths and parses each
 * one into one shared component list. It then copies theme and global page data from those
 * components into the compiler context. resolvePendingProperties runs repeated passes that attach
 * raw parameters the earlier passes could not place, and reports what is left over.
 * resolveExternalFiles links components to the non-source files they name and turns unclaimed
 * files in static-file folders into new components. Problems never end the run: they go into the
 * error and warning lists the caller passes in.
 */
package oracle.apexlang;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangDataType;
import oracle.apexlang.core.APEXLangDataTypeFactory;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangStringDataType;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.FilePathComponentType;
import oracle.apexlang.core.Range;
import oracle.apexlang.core.RawComponent;
import oracle.apexlang.core.RawParameter;
import oracle.apexlang.core.SortedFilePaths;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;

public class APEXLangCompiler {
	private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());

	/**
	 * Supplies component types and properties to the file sorter, the external-file lookups and
	 * the data types built for file contents.
	 */
	private Metametadata metametadata;
	/**
	 * Passed unchanged to SortedFilePaths so it can match file paths to component types.
	 */
	private Map<String, FilePathComponentType> filenameComponentTypeMap;
	/**
	 * Read by component type id to give each implicitly created file component its type chain.
	 */
	private Map<String, List<ComponentType>> componentTypeGeneaolgy;

	/**
	 * Bundles the four values that readFileMap copies into the compiler context once every file
	 * has been parsed.
	 */
	private static class AppCtxData {
		private String centralThemeAppId;
		private String currentThemeId;
		private String centralThemeThemeId;
		private Integer globalPage;

		public AppCtxData(String centralThemeAppId, String centralThemeThemeId, String currentThemeId, Integer globalPage) {
			this.centralThemeAppId = centralThemeAppId;
			this.centralThemeThemeId = centralThemeThemeId;
			this.currentThemeId = currentThemeId;
			this.globalPage = globalPage;
		}

		public String getCentralThemeThemeId() {
			return centralThemeThemeId;
		}

		public String getCentralThemeAppId() {
			return centralThemeAppId;
		}

		public String getCurrentThemeId() {
			return currentThemeId;
		}

		public Integer getGlobalPage() {
			return globalPage;
		}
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
											"wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_vc2_tables(1))", "string", outputDataType, componentProperty.getApiExpression()), currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
											currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getLine(), currentComponent.getColumn(), false, false,
											(Property) metametadata.getProperties().get(currentComponent.getComponentType().getExternalFile().getFileContentPropertyId()), false, false,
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
							componentParameters.put(currentParameterKey, new ComponentParameter(currentComponent, APEXLangDataTypeFactory.createDataType("wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_vc2_tables(1))", "string", outputDataType, componentProperty.getApiExpression()), currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(),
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
			if (fileComponentType.getParent() == null || fileComponentType.getParent().getComponentTypeId() == null || fileComponentType.getParent().getComponentTypeId().equals("1000")) {
				String staticFilePath = APEXLangCompilerUtils.getFullFilePath(fileComponentType, metametadata)
						.replace("application", "");
				Map<String, APEXAppFile> externalFilesMap = fileMap.entrySet().stream()
						.filter(entry -> !isAPEXLangFile(entry.getKey()) && entry.getKey().startsWith(staticFilePath))
						.collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue()));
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
											.collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue()));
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
						fileComponentType.getParent().getComponentTypeId(), new RawComponent(null, null, 0, 0, 0, 0,
								null, "", null, null, null),
						parent, null,
						componentTypeGeneaolgy.get(fileComponentTypeId));
				newComponent.setExternalFilePath(fullFileName);
				newComponent.setExternalFileHexContent(externalFilesMap.get(fullFileName));
				addParameterIntoComponent(newComponent,
						newComponent.getComponentType().getExternalFile().getFileContentPropertyId(),
						"wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_vc2_tables(1))", errors);
						// The fileName value is the path relative to the scanned folder. For
						// example, folder "files" and file "files/img/a.png" give "img/a.png".
						String fileNamePropertyValue = fullFileName.replace(staticFilesPath + "/", "");
						addParameterIntoComponent(newComponent,
								newComponent.getComponentType().getExternalFile().getFileNamePropertyId(),
								fileNamePropertyValue, errors);
						// Files.probeContentType may return null as well as throw. Both cases end
						// with application/octet-stream.
						Path path = new File(fullFileName).toPath();
						String mimeTypePropertyValue = "application/octet-stream";
						try {
							mimeTypePropertyValue = Files.probeContentType(path);
						} catch (IOException e) {
							LOGGER.warning("Could not determine mime type for file " + fullFileName + "\ndefaulting to application/octet-stream");
						}
						addParameterIntoComponent(newComponent,
								newComponent.getComponentType().getExternalFile().getMimeTypePropertyId(),
								mimeTypePropertyValue==null ? "application/octet-stream" : mimeTypePropertyValue, errors);
						// The character set is always set to utf-8, whatever the file's actual
						// content.
						addParameterIntoComponent(newComponent,
								newComponent.getComponentType().getExternalFile().getFileCharacterSetPropertyId(),
								"utf-8", errors);
						// Appending to parsedComponents makes the new component part of the
						// result. It also lets later parent-type scans in resolveExternalFiles see
						// it.
						parsedComponents.add(newComponent);
					}
		}
	}

}
