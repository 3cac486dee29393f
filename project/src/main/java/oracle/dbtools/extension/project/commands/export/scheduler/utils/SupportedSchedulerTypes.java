/*
 * Answers whether a type name is one of six scheduler object kinds kept in a fixed set.
 */
package oracle.dbtools.extension.project.commands.export.scheduler.utils;

import java.util.Set;

/**
 * The DBMS_SCHEDULER object types that a project holds.
 */
public final class SupportedSchedulerTypes {

    private static final Set<String> TYPES = Set.of("SCHEDULE", "PROGRAM", "JOB", "JOB_CLASS", "SCHEDULER_GROUP", "CHAIN");

    private SupportedSchedulerTypes() {
    }

    public static boolean isSchedulerObject(String type) {
        // Null gives false; the name is upper-cased first, so job matches JOB.
        return type != null && TYPES.contains(type.toUpperCase());
    }
}
