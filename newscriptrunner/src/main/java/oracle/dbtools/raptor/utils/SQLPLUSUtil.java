package oracle.dbtools.raptor.utils;

/**
 * Helpers for SQL*Plus style connect identifiers.
 */
public final class SQLPLUSUtil {

    private SQLPLUSUtil() {
    }

    /** Whether the identifier is already a full JDBC URL (jdbc:oracle:...). */
    public static boolean hasUrlStub(String spec) {
        return spec != null && spec.trim().toLowerCase().startsWith("jdbc:");
    }
}
