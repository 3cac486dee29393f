package oracle.arbori.util;

/**
 * Database object names as the dictionary stores them.
 */
public final class DbObjNames {

    private DbObjNames() {
    }

    /** A quoted name keeps its case without the quotes; an unquoted one is upper case. */
    public static String handleMixedCase(String name) {
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
            return name.substring(1, name.length() - 1);
        }
        return name.toUpperCase();
    }
}
