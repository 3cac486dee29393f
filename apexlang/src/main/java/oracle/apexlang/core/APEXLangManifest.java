/*
 * Holds an application's config.json values together with the import and end statements. It builds
 * the import PL/SQL by filling the placeholders one after another. Text ids go in as bare numbers
 * and the other values as quoted SQL literals. All fields are final, and the no-argument
 * constructor gives a manifest whose import and end statements are null.
 */
package oracle.apexlang.core;

/**
 * An application's config.json values, filled into the import statements of the metametadata.
 */
public class APEXLangManifest {
    private final String apexVersion;
    private final String apiVersion;
    private final String appId;
    private final String defaultIdOffset;
    private final String defaultOwner;
    private final String workspaceId;
    private final String importStatement;
    private final String endStatement;
    private final String filename;

    public APEXLangManifest() {
        this(null, null, null, null, null, null, null, null, null);
    }

    public APEXLangManifest(String apexVersion, String apiVersion, String appId, String defaultIdOffset,
            String defaultOwner, String workspaceId, String importStatement, String endStatement, String filename) {
        this.apexVersion = apexVersion;
        this.apiVersion = apiVersion;
        this.appId = appId;
        this.defaultIdOffset = defaultIdOffset;
        this.defaultOwner = defaultOwner;
        this.workspaceId = workspaceId;
        this.importStatement = importStatement;
        this.endStatement = endStatement;
        this.filename = filename;
    }

    /**
     * The import statement with its placeholders filled: ids as numbers, the rest as quoted
     * strings, and null where a value is missing. Null when there is no import statement.
     */
    public String getImportPlSQL(String centralThemeAppId) {
        // With no statement there is nothing to fill, so the result is null rather than an empty
        // string.
        if (importStatement == null) {
            return null;
        }
        String sql = importStatement;
        sql = Transpiler.replaceAllSafely(sql, Transpiler.PLSQL_PLACEHOLDER_APEX_VERSION, quote(apexVersion));
        sql = Transpiler.replaceAllSafely(sql, Transpiler.PLSQL_PLACEHOLDER_API_VERSION, quote(apiVersion));
        sql = Transpiler.replaceAllSafely(sql, Transpiler.PLSQL_PLACEHOLDER_APP_ID, number(appId));
        sql = Transpiler.replaceAllSafely(sql, Transpiler.PLSQL_PLACEHOLDER_WORKSPACE_ID, number(workspaceId));
        sql = Transpiler.replaceAllSafely(sql, Transpiler.PLSQL_PLACEHOLDER_DEFAULT_ID_OFFSET, number(defaultIdOffset));
        sql = Transpiler.replaceAllSafely(sql, Transpiler.PLSQL_PLACEHOLDER_DEFAULT_OWNER, quote(defaultOwner));
        // The central theme app id is put in raw like a number, and as the literal null when the
        // caller passes none.
        return Transpiler.replaceAllSafely(sql, Transpiler.PLSQL_PLACEHOLDER_CENTRAL_THEME_APP_ID,
                centralThemeAppId == null ? "null" : centralThemeAppId);
    }

    public String getEndPlSQL() {
        return endStatement;
    }

    public String getFilename() {
        return filename;
    }

    private static String quote(String value) {
        // Single quotes are doubled inside a SQL string literal, so it's becomes 'it''s'; a
        // missing value becomes the bare keyword null.
        return value == null ? "null" : "'" + value.replace("'", "''") + "'";
    }

    private static String number(String value) {
        // Put in without quotes, so the text must already be a valid number; a missing value
        // becomes the SQL keyword null.
        return value == null ? "null" : value;
    }
}
