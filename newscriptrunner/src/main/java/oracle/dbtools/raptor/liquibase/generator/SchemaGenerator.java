package oracle.dbtools.raptor.liquibase.generator;

import java.util.Map;

/**
 * Object type names: the SQL spelling of each internal type name that differs from it.
 */
public final class SchemaGenerator {

    public static final Map<String, String> typeNameTransform = Map.ofEntries(
            Map.entry("PACKAGE_SPEC", "PACKAGE"),
            Map.entry("PACKAGE_BODY", "PACKAGE BODY"),
            Map.entry("TYPE_SPEC", "TYPE"),
            Map.entry("TYPE_BODY", "TYPE BODY"),
            Map.entry("MATERIALIZED_VIEW", "MATERIALIZED VIEW"),
            Map.entry("MATERIALIZED_VIEW_LOG", "MATERIALIZED VIEW LOG"),
            Map.entry("DB_LINK", "DATABASE LINK"),
            Map.entry("JAVA_SOURCE", "JAVA SOURCE"),
            Map.entry("JAVA_CLASS", "JAVA CLASS"));

    private SchemaGenerator() {
    }
}
