/*
 * Gives static access to the DbDiffResources message bundle: every method forwards to one instance
 * built at class initialization with this class's loader, and the public constants are key names.
 */
package oracle.dbtools.extension.diff;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class DbDiffResources extends MessagesBase {

        public static final String DbDiffObject_object = "DbDiffObject_object";
        public static final String DbDiffObject_unableToCompare = "DbDiffObject_unableToCompare";
        public static final String DbDiffObject_object2 = "DbDiffObject_object2";
        public static final String DbDiffObject_permissions = "DbDiffObject_permissions";
        public static final String DbDiffObject_permissions2 = "DbDiffObject_permissions2";
        private static final String BUNDLE_NAME = "oracle.dbtools.extension.diff.DbDiffResources";

        private static final DbDiffResources INSTANCE = new DbDiffResources();

        /**
         * Private so INSTANCE stays the only object; BUNDLE_NAME is the base name passed on for
         * loading the bundle.
         */
        private DbDiffResources() {
                super(BUNDLE_NAME, DbDiffResources.class.getClassLoader());
        }

        public static ResourceBundle getBundle() {
                return INSTANCE.getResourceBundle();
        }

        public static String getString(String key) {
                return INSTANCE.getStringImpl(key);
        }

        /**
         * Alias of getString, matching the method set of Messages.
         */
        public static String get(String key) {
                return getString(key);
        }

        public static String format(String key, Object... arguments) {
                return INSTANCE.formatImpl(key, arguments);
        }

        public static Integer getInteger(String key) {
                return INSTANCE.getIntegerImpl(key);
        }

}
