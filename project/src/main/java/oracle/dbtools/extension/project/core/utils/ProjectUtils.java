package oracle.dbtools.extension.project.core.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public final class ProjectUtils {

    private ProjectUtils() {
    }

    /**
     * Puts the Liquibase property ${schema} (lower case) in place of each project schema that
     * qualifies a name: "HR"."EMP" becomes "${hr}"."EMP". The default properties file defines
     * each property as the schema's name.
     */
    public static String getSubstitutedSchema(String text) {
        if (text == null) {
            return null;
        }
        for (String schema : ProjectSettings.getSettingAsList("schemas")) {
            String upper = schema.toUpperCase(Locale.ROOT);
            text = text.replaceAll("(?i)\"" + Pattern.quote(upper) + "\"\\.", Matcher.quoteReplacement("\"${" + schema.toLowerCase(Locale.ROOT) + "}\"."));
        }
        return text;
    }

    /**
     * Keeps the schemas of the list that the database knows (ALL_USERS, ignoring case), joined by
     * commas. Without a connection the list is taken as it is; when none is known it fails.
     */
    public static String checkValidSchemas(String csv, ScriptRunnerContext ctx) throws SQLException {
        Connection conn = ctx == null ? null : ctx.getCurrentConnection();
        if (conn == null || conn.isClosed()) {
            return csv;
        }
        List<String> valid = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("select username from all_users where upper(username) = ?")) {
            for (String schema : csv.split(",")) {
                ps.setString(1, schema.trim().toUpperCase(Locale.ROOT));
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        valid.add(schema.trim());
                    }
                }
            }
        }
        if (valid.isEmpty()) {
            throw new SQLException("No valid schema in " + csv);
        }
        return String.join(",", valid);
    }

    /**
     * One "schema=SCHEMA" line per schema: the properties that getSubstitutedSchema refers to.
     */
    public static String getDefaultPropertiesFileContent(List<String> schemas) {
        StringBuilder sb = new StringBuilder();
        for (String schema : schemas) {
            sb.append(schema.toLowerCase(Locale.ROOT)).append('=').append(schema.toUpperCase(Locale.ROOT)).append('\n');
        }
        return sb.toString();
    }

    public static String getUndefineDefaultPropertiesFileContent(List<String> schemas) {
        StringBuilder sb = new StringBuilder();
        for (String schema : schemas) {
            sb.append("undefine ").append(schema.toLowerCase(Locale.ROOT)).append('\n');
        }
        return sb.toString();
    }

    public static boolean ignoreCaseContains(Collection<String> values, String value) {
        if (values == null || value == null) {
            return false;
        }
        return values.stream().anyMatch(value::equalsIgnoreCase);
    }
}
