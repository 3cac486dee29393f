/*
 * Gives static access to the diff extension's main message bundle, named by BUNDLE_NAME, through
 * one instance created when the class initializes. Each static method forwards to the matching
 * MessagesBase implementation on that instance. The constants hold key names, so callers such as
 * DiffCommand can look up the extension name, description and version.
 */
package oracle.dbtools.extension.diff;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Same structure as DbDiffResources, but it loads a separate bundle base name, and the two classes
 * declare no key constants in common.
 */
public class Messages extends MessagesBase {

        /**
         * Constants that are also names of keys in the properties file.
         */
        public static final String SQLclVersion_VERSION = "SQLclVersion.VERSION";
        public static final String DIFF_INFO_GENERATE_ARTIFACT = "DIFF_INFO_GENERATE_ARTIFACT";
        public static final String DIFF_INFO_COMMIT_TARGET = "DIFF_INFO_COMMIT_TARGET";
        public static final String EXT_NAME = "EXT_NAME";
        public static final String DIFF_INFO_GENERATE_DIFFS = "DIFF_INFO_GENERATE_DIFFS";
        public static final String DIFF_INFO_ARTIFACT_SAVED = "DIFF_INFO_ARTIFACT_SAVED";
        public static final String DiffProcessor_WarningCyclicDep = "DiffProcessor.WarningCyclicDep";
        public static final String EXT_DESC = "EXT_DESC";
        public static final String DIFF_WARN_NO_ZIP = "DIFF_WARN_NO_ZIP";
        public static final String DIFF_WARN_COPY_FAILED = "DIFF_WARN_COPY_FAILED";
        public static final String DiffProcessor_New = "DiffProcessor.New";
        public static final String DIFF_INFO_SET_CONFIG = "DIFF_INFO_SET_CONFIG";
        public static final String DIFF_INFO_CONNECTING = "DIFF_INFO_CONNECTING";
        public static final String DIFF_DEBUG_COPY_FAILED = "DIFF_DEBUG_COPY_FAILED";
        public static final String DIFF_SUCCESS_SUMMARY = "DIFF_SUCCESS_SUMMARY";
        public static final String DiffProcessor_ReconcilingSource = "DiffProcessor.ReconcilingSource";
        public static final String DIFF_WARN_SET_GENERATED_FORMAT = "DIFF_WARN_SET_GENERATED_FORMAT";
        /**
         * DiffCommand passes literal strings such as DIFF_ERROR_FAILED and DIFF_INFO_CONNECTING
         * instead of these constants, so changing a value here does not change those calls.
         */
        public static final String DIFF_ERROR_FAILED = "DIFF_ERROR_FAILED";
        public static final String DIFF_INFO_INIT_GIT = "DIFF_INFO_INIT_GIT";
        public static final String DiffProcessor_NoDiffs = "DiffProcessor.NoDiffs";
        public static final String DIFF_PREFIX_DEBUG = "DIFF_PREFIX_DEBUG";
        public static final String DIFF_ERROR_NO_CURRENT_CONNECTION = "DIFF_ERROR_NO_CURRENT_CONNECTION";
        public static final String DIFF_INFO_EXPORTS_PARALLEL = "DIFF_INFO_EXPORTS_PARALLEL";
        public static final String DIFF_INFO_PREPARE_DIR = "DIFF_INFO_PREPARE_DIR";
        public static final String DIFF_INFO_CLEANUP = "DIFF_INFO_CLEANUP";
        public static final String DIFF_PREFIX_ERROR = "DIFF_PREFIX_ERROR";
        public static final String DIFF_ERROR_INVALID_OUTDIR = "DIFF_ERROR_INVALID_OUTDIR";
        public static final String DIFF_WARN_COULD_NOT_CREATE_DIR = "DIFF_WARN_COULD_NOT_CREATE_DIR";
        public static final String DIFF_PREFIX_INFO = "DIFF_PREFIX_INFO";
        public static final String DIFF_INFO_COMMIT_BASE = "DIFF_INFO_COMMIT_BASE";
        public static final String DIFF_ERROR_NOT_GIT_REPO = "DIFF_ERROR_NOT_GIT_REPO";
        public static final String DiffProcessor_WriteFile = "DiffProcessor.WriteFile";
        public static final String DIFF_INFO_SAME_CONN = "DIFF_INFO_SAME_CONN";
        public static final String DiffProcessor_Changed = "DiffProcessor.Changed";
        public static final String DiffProcessor_GeneratingDiffs = "DiffProcessor.GeneratingDiffs";
        public static final String DiffProcessor_ReconcilingDestination = "DiffProcessor.ReconcilingDestination";
        public static final String DIFF_PREFIX_WARN = "DIFF_PREFIX_WARN";
        public static final String DIFF_INFO_ARTIFACT_COPIED = "DIFF_INFO_ARTIFACT_COPIED";
        public static final String DIFF_INFO_INIT_PROJECT = "DIFF_INFO_INIT_PROJECT";
        public static final String DiffProcessor_FileCreated = "DiffProcessor.FileCreated";
        public static final String DIFF_INFO_SET_HIDDEN = "DIFF_INFO_SET_HIDDEN";
        public static final String DiffProcessor_Done = "DiffProcessor.Done";
        public static final String DiffProcessor_Error = "DiffProcessor.Error";
        public static final String DIFF_DEBUG_RAW = "DIFF_DEBUG_RAW";
        private static final String BUNDLE_NAME = "oracle.dbtools.extension.diff.Messages";

        /**
         * Created eagerly during class initialization, before any static method can run.
         */
        private static final Messages INSTANCE = new Messages();

        /**
         * Private so INSTANCE is the only object; passes this class's own loader along with
         * BUNDLE_NAME.
         */
        private Messages() {
                super(BUNDLE_NAME, Messages.class.getClassLoader());
        }

        /**
         * Returns the bundle held by the shared instance, for callers that need the ResourceBundle
         * itself.
         */
        public static ResourceBundle getBundle() {
                return INSTANCE.getResourceBundle();
        }

        /**
         * DiffCommand uses this for EXT_NAME, EXT_DESC and SQLclVersion_VERSION; getDescription
         * and getExtensionDescription both read EXT_DESC.
         */
        public static String getString(String key) {
                return INSTANCE.getStringImpl(key);
        }

        /**
         * Same as getString, kept as a shorter alias.
         */
        public static String get(String key) {
                return getString(key);
        }

        /**
         * Forwards the key and the arguments unchanged to formatImpl on the shared instance.
         */
        public static String format(String key, Object... arguments) {
                return INSTANCE.formatImpl(key, arguments);
        }

        /**
         * Forwards the key to getIntegerImpl on the shared instance.
         */
        public static Integer getInteger(String key) {
                return INSTANCE.getIntegerImpl(key);
        }

}
