/*
 * Tells whether an object type names an APEX application, ignoring case.
 */
package oracle.dbtools.extension.project.core.utils;

import java.util.Set;

/**
 * Object types that stand for APEX applications.
 */
public final class ApexTypes {

    private static final Set<String> TYPES = Set.of("APEX", "APEX_APPLICATIONS");

    private ApexTypes() {
    }

    public static boolean contains(String type) {
        // Null is never an APEX type; upper-casing first lets "apex" or "Apex" match too.
        return type != null && TYPES.contains(type.toUpperCase());
    }
}
