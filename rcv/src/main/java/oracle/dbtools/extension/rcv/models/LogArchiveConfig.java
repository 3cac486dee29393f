/*
 * Reads the log_archive_config parameter from v$parameter and pulls out the database names listed
 * inside DG_CONFIG=(...).
 */
package oracle.dbtools.extension.rcv.models;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.db.DBUtil;

/**
 * The database's log_archive_config parameter, as DG_CONFIG=(name, ...).
 */
public class LogArchiveConfig {
    /**
     * Group 1 is everything between the parentheses, matched without regard to case; for
     * 'dg_config=(db1, db2)' it is 'db1, db2'.
     */
    private static final Pattern DG_CONFIG = Pattern.compile("DG_CONFIG\\s*=\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);
    private final List<String> dgConfig;

    private LogArchiveConfig(List<String> dgConfig) {
        this.dgConfig = dgConfig;
    }

    /** The current setting, or null when none is set. */
    public static LogArchiveConfig getCurrentLogArchiveConfig(Connection conn) {
        String value;
        try {
            value = DBUtil.getInstance(conn).executeReturnOneCol("select value from v$parameter where name = :name",
                    Map.of("name", "log_archive_config"));
        } catch (SQLException e) {
            // A failed query is treated like an unset parameter.
            return null;
        }
        if (value == null || value.isBlank()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        Matcher m = DG_CONFIG.matcher(value);
        // A non-blank value with no DG_CONFIG part gives an empty list, while null is kept for an
        // unset or unreadable parameter.
        if (m.find()) {
            // Each name is trimmed and blank pieces are dropped, so '(db1,,db2 )' gives [db1,
            // db2].
            for (String name : m.group(1).split(",")) {
                if (!name.isBlank()) {
                    names.add(name.trim());
                }
            }
        }
        return new LogArchiveConfig(names);
    }

    public List<String> getDgConfig() {
        return dgConfig;
    }
}
