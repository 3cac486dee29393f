package oracle.dbtools.extension.project.commands.stage.transforms;

/**
 * Object type names and their folder names (TABLE and TABLES, PACKAGE_BODY and PACKAGE_BODIES),
 * by English plural rules, which also serve table names.
 */
public final class ObjectTypes {

    private ObjectTypes() {
    }

    public static String plural(String type) {
        String t = type.toUpperCase();
        if (t.endsWith("Y") && t.length() > 1 && "AEIOU".indexOf(t.charAt(t.length() - 2)) < 0) {
            return t.substring(0, t.length() - 1) + "IES";
        }
        if (t.endsWith("S") || t.endsWith("X") || t.endsWith("CH") || t.endsWith("SH")) {
            return t + "ES";
        }
        return t + "S";
    }

    public static String singular(String plural) {
        String t = plural.toUpperCase();
        if (t.endsWith("IES")) {
            return t.substring(0, t.length() - 3) + "Y";
        }
        if (t.endsWith("SES") || t.endsWith("XES") || t.endsWith("CHES") || t.endsWith("SHES")) {
            return t.substring(0, t.length() - 2);
        }
        if (t.endsWith("S") && !t.endsWith("SS")) {
            return t.substring(0, t.length() - 1);
        }
        return t;
    }
}
