/*
 * Turns a DbDiffObject describing a removed database object into SQL or PL/SQL that drops it.
 * getDrop chooses by object type: foreign keys and grants are rewritten from the object's stored
 * DDL, queues get DBMS_AQADM blocks, scheduler objects get DBMS_SCHEDULER blocks, APEX
 * applications are filled in from a classpath template, comments are blanked, and other types get
 * a DROP statement. The scheduler, APEX and comment branches return at once, so they skip the
 * trailing semicolon and the schema substitution that the other branches go through. Schema
 * prefixes in several branches follow the export.setTransform.emitSchema setting.
 */
package oracle.dbtools.extension.project.commands.stage.generators;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.extension.project.commands.export.scheduler.utils.SupportedSchedulerTypes;
import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.objectclasses.DbDiffObject;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.ApexTypes;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.raptor.liquibase.generator.SchemaGenerator;

import org.apache.commons.lang3.Strings;

public class DropDdlGenerator {

    /**
     * Setting key that decides, in the queue, scheduler and default branches, whether the quoted
     * schema prefixes the object name.
     */
    private static final String EXPORT_SETTRANSFORM_EMITSCHEMA = "export.setTransform.emitSchema";

    private DropDdlGenerator() {
    }

    /**
     * The object type must be non-null, and for REF_CONSTRAINT and GRANT types the stored file
     * content must contain the -- sqlcl_snapshot marker, since everything from that marker on is
     * discarded.
     */
    public static String getDrop(DbDiffObject entry) throws StageProcessException {
        StringBuilder sql = new StringBuilder();

        List<String> schedulerObjects = Arrays.asList(
                "SCHEDULE",
                "PROGRAM",
                "JOB",
                "JOB_CLASS",
                "SCHEDULER_GROUP",
                "CHAIN"
        );

        List<String> apexObjects = Arrays.asList(
                "APEX",
                "APEX_APPLICATIONS"
        );

        // Example: ALTER TABLE "T" ADD CONSTRAINT "FK1" FOREIGN KEY ("C") ... becomes ALTER TABLE
        // "T" drop CONSTRAINT "FK1", because the whole word ADD is replaced case-insensitively and
        // the text from just before FOREIGN KEY is cut off.
        if("REF_CONSTRAINT".equalsIgnoreCase(entry.getObjectType())) {
            String dropsql = entry.getMasterFileContent().trim();
            dropsql = dropsql.substring(0, dropsql.indexOf("-- sqlcl_snapshot")).trim();
            dropsql = dropsql.replaceAll("(?i)\\badd\\b", "drop").trim();
            int loc = Strings.CI.indexOf(dropsql, "FOREIGN KEY");
            sql.append(dropsql, 0, loc-1);
        }  else if(Strings.CI.endsWith(entry.getObjectType(), "GRANT")) {
            // Example: GRANT SELECT ON "T" TO "U" becomes revoke SELECT ON "T" from "U"; only
            // whole words match, ignoring case.
            String dropsql = entry.getMasterFileContent().trim();
            dropsql = dropsql.substring(0, dropsql.indexOf("-- sqlcl_snapshot")).trim();
            dropsql = dropsql.replaceAll("(?i)\\bgrant\\b", "revoke").trim();
            dropsql = dropsql.replaceAll("(?i)\\bto\\b", "from").trim();
            sql.append(dropsql);
        } else if(Strings.CI.endsWith(entry.getObjectType(), "MLE_MODULE")) {
            // MLE modules and environments are always schema-qualified, whatever the emitSchema
            // setting is.
            String dropsql = "DROP MLE MODULE \"" + entry.getSchema() + "\".\"" + entry.getObjectName() + "\"";
            sql.append(dropsql);
        } else if(Strings.CI.endsWith(entry.getObjectType(), "MLE_ENV")) {
            String dropsql = "DROP MLE ENV \"" + entry.getSchema() + "\".\"" + entry.getObjectName() + "\"";
            sql.append(dropsql);
        } else if ("AQ_QUEUE".equalsIgnoreCase(entry.getObjectType())) {
            // The name goes inside a PL/SQL string literal, giving '"Q"' or, with emitSchema true,
            // '"S"."Q"'; a null setting counts as false here.
            StringBuilder dropQPlSql = new StringBuilder();
            dropQPlSql.append("BEGIN\n")
                    .append("  SYS.DBMS_AQADM.DROP_QUEUE(QUEUE_NAME => '\"");

            if (Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean(EXPORT_SETTRANSFORM_EMITSCHEMA))) {
                dropQPlSql.append(entry.getSchema()).append("\".\"");
            }
            dropQPlSql.append(entry.getObjectName()).append("\"');\n")
                    .append("END;");
            sql.append(dropQPlSql);
        } else if ("AQ_QUEUE_TABLE".equalsIgnoreCase(entry.getObjectType())) {
            StringBuilder dropQTablePlSql = new StringBuilder();
            dropQTablePlSql.append("BEGIN\n")
                    .append("  SYS.DBMS_AQADM.DROP_QUEUE_TABLE(\n")
                    .append("    QUEUE_TABLE => '\"");

            if (Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean(EXPORT_SETTRANSFORM_EMITSCHEMA))) {
                dropQTablePlSql.append(entry.getSchema()).append("\".\"");
            }
            dropQTablePlSql.append(entry.getObjectName()).append("\"',\n")
                    .append("    FORCE       => FALSE  -- Set to TRUE to forcibly drop the table along with its queues\n")
                    .append("  );\n")
                    .append("END;");
            sql.append(dropQTablePlSql);
        } else if ("SYNONYM".equalsIgnoreCase(entry.getObjectType())) {
            // Public synonyms are dropped without a schema, while other synonyms are always
            // qualified, whatever emitSchema is.
            if (entry.getSchema().equalsIgnoreCase("PUBLIC")) {
                sql.append("DROP PUBLIC SYNONYM ").append("\"").append(entry.getObjectName()).append("\"");
            } else {
                sql.append("DROP SYNONYM ").append("\"").append(entry.getSchema()).append("\".").append("\"").append(entry.getObjectName()).append("\"");
            }
        } else if(SupportedSchedulerTypes.isSchedulerObject(entry.getObjectType().
                toUpperCase())) {
            // The scheduler block already ends with END; and a slash, so it is returned as built.
            return getSchedulerDrop(entry);
        } else if (ApexTypes.contains(entry.getObjectType().toUpperCase())) {
            return getAPEXDrop(entry);
        } else if ("COMMENT".contains(entry.getObjectType().toUpperCase())) {
            // Empties the comment string, then uses only the text before the first semicolon.
            // Example: COMMENT ON TABLE "T" IS 'x' becomes COMMENT ON TABLE "T" IS ''; with the
            // semicolon restored.
            String entrySql = entry.getMasterFileContent();
            // The (?is) flags make the match case-insensitive and let it span lines, and a doubled
            // quote such as 'it''s' is consumed as part of the literal; split then keeps only the
            // first statement.
            String dropCommentSql = entrySql.replaceAll("(?is)is\\s*'(?:[^']|'')*'", "is ''").split(";")[0];
            if (!dropCommentSql.trim().endsWith(";")) {
                dropCommentSql = dropCommentSql.trim() + ";";
            }
            return dropCommentSql;
        }else {
            StringBuilder dropStmt = new StringBuilder();
            dropStmt.append("DROP ");
            // typeNameTransform maps the stored type name to its DDL keyword, and types missing
            // from the map are used verbatim.
            dropStmt.append(SchemaGenerator.typeNameTransform.getOrDefault(entry.getObjectType(), entry.getObjectType()).trim()).append(" ");
            // A materialized view log is dropped as DROP <type> ON followed by its base table, so
            // ON is placed before the schema and name.
            if ("MATERIALIZED_VIEW_LOG".equals(entry.getObjectType().trim())) {
                dropStmt.append("ON ");
            }
            // The null check keeps an unset setting from being unboxed.
            if (ProjectSettings.getSettingAsBoolean(EXPORT_SETTRANSFORM_EMITSCHEMA) != null && ProjectSettings.getSettingAsBoolean(EXPORT_SETTRANSFORM_EMITSCHEMA)) {
                dropStmt.append("\"").append(entry.getSchema()).append("\".");
            }

            if ("MATERIALIZED_VIEW_LOG".equals(entry.getObjectType().trim())) {
                // Only a single base object is supported; more than one raises
                // StageProcessException, and an empty list reaches get(0), which throws
                // IndexOutOfBoundsException.
                if (entry.getMvLogDependentObjects().size() > 1) {
                    throw new StageProcessException(StageMessages.format("MATERIALIZED_VIEWS_LOG_EXCEPTION"));
                }
                String baseObj = entry.getMvLogDependentObjects().get(0);
                // The base table name is upper-cased, unlike the object names used in the other
                // branches.
                dropStmt.append("\"").append(baseObj.toUpperCase()).append("\"");
            } else {
                dropStmt.append("\"").append(entry.getObjectName()).append("\"");
            }
            // CASCADE CONSTRAINTS lets the table be dropped even when foreign keys in other tables
            // still reference it.
            if("TABLE".equals(entry.getObjectType())) {
                dropStmt.append(" CASCADE CONSTRAINTS");
            }
            // The SQL_DOMAIN object type is written as DOMAIN in the drop statement
            if ("SQL_DOMAIN".equals(entry.getObjectType())) {
                dropStmt = new StringBuilder(Strings.CI.replace(String.valueOf(dropStmt), "sql_domain", "DOMAIN"));
            }
            sql.append(dropStmt);
        }
        // Branches whose text already ends in a semicolon, such as the END; of the queue blocks,
        // get no second one.
        if(!sql.toString().endsWith(";")) {
            sql.append(";");
        }
        String sqlResult = sql.toString().trim();

        // Substitution applies to the text from every branch that reaches this point, except APEX
        // types and ORDS_SCHEMA.
        if(ProjectSettings.
                getSettingAsBoolean("stage.substituteSchemas") &&
                !ApexTypes.contains(entry.getObjectType().toUpperCase())
                        && !entry.getObjectType().equalsIgnoreCase("ORDS_SCHEMA")) {
            sqlResult = ProjectUtils.getSubstitutedSchema(sqlResult);
        }

        return sqlResult;
    }

    /**
     * Generate a DBMS_SCHEDULER drop block for a scheduler object.
     *
     * @param entry The DbDiffObject representing the scheduler object.
     * @return The complete scheduler drop script as a string.
     */
    public static String getSchedulerDrop(DbDiffObject entry) {
        // Example with emitSchema off: a PROGRAM named P gives BEGIN, DBMS_SCHEDULER.DROP_PROGRAM(
        // program_name => '"P"' with a commented-out force line, then );, END; and a closing slash
        // line.
        StringBuilder dropStmt = new StringBuilder();
        dropStmt.append("BEGIN\n");

        dropStmt.append("  DBMS_SCHEDULER.DROP_");
        String objectType = entry.getObjectType().toUpperCase();
        boolean emitSchema = Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean(EXPORT_SETTRANSFORM_EMITSCHEMA));

        // The procedure and parameter names come from the type itself, so JOB_CLASS gives
        // DROP_JOB_CLASS with job_class_name; scheduler groups instead use DROP_GROUP with
        // group_name.
        if (!objectType.equals("SCHEDULER_GROUP")) {
            dropStmt.append(objectType).append("(\n")
                    .append("   ")
                    .append(objectType.toLowerCase())
                    .append("_name => '\"");

            if (emitSchema) {
                dropStmt.append(entry.getSchema()).append("\".\"");
            }

            // The force parameter is written commented out, so the generated drop runs without it
            // unless a user edits the script.
            dropStmt.append(entry.getObjectName()).append("\"'\n")
                    .append("   --force => true -- Uncomment to forcibly drop the ")
                    .append(objectType.toLowerCase());

            if (objectType.equals("JOB")) {
                dropStmt.append("   --defer => true -- Either choose force or defer!\n");
            }
            dropStmt.append("\n);\n");
        } else {
            dropStmt.append("GROUP(\n")
                    .append("   group_name => '\"");

            if (emitSchema) {
                dropStmt.append(entry.getSchema()).append("\".\"");
            }
            dropStmt.append(entry.getObjectName()).append("\"'\n")
                    .append("   --force => true -- Uncomment to forcibly drop the scheduler_group\n")
                    .append(");\n");
        }

        dropStmt.append("END;\n/");
        return dropStmt.toString().trim();
    }

    public static String getAPEXDrop(DbDiffObject entry) {
        final String APEXDropScript = "/oracle/dbtools/extension/project/commands/stage/templates/apex/dropApexScript.tmpl";

        // The schema, upper-cased, serves as the workspace name, and the app id is the lower-cased
        // object name without its first character, so F100 gives 100.
        String wsName = entry.getSchema().toUpperCase();
        String appId = (entry.getObjectName().toLowerCase().substring(1));

        String template;
        // Read the template content from the resource file
        try (InputStream inputStream = DropDdlGenerator.class.getResourceAsStream(APEXDropScript)) {
            // getResourceAsStream gives null for a missing resource, which becomes a
            // RuntimeException naming the template path.
            if (inputStream == null) {
                throw new RuntimeException(StageMessages.format("TEMPLATE_NOT_FOUND", APEXDropScript));
            }
            template = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(StageMessages.format("TEMPLATE_FAILED", APEXDropScript), e);
        }
        // String.replace substitutes every occurrence of each &&token in the template, not just
        // the first.
        template = template.replace("&&wsName", wsName);
        template = template.replace("&&appId", appId);

        return template.trim();
    }
}
