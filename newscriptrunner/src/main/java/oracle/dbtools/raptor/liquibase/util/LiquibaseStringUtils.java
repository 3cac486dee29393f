package oracle.dbtools.raptor.liquibase.util;

public final class LiquibaseStringUtils {

    private LiquibaseStringUtils() {
    }

    /** Every token in the text replaced by the value, or removed when the value is null. */
    public static String replaceVal(String token, String value, String text) {
        return text.replace(token, value == null ? "" : value);
    }
}
