/*
 * Builds a Liquibase XML changelog that installs an APEX application. genApexController looks up
 * the application's workspace through the given connection, picks the schema to record as owner,
 * and wraps one changeSet from genControllerSetup between an XML header and the closing
 * databaseChangeLog tag. The changeSet embeds a PL/SQL block that calls apex_application_install
 * to set workspace, application id, schema and alias from optional ${apex.<appId>.*} properties,
 * followed by an @ line that runs the exported application file. The %...% placeholders in the
 * changeSet tag are filled in as the last step.
 */
package oracle.dbtools.extension.project.commands.stage.generators;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.extension.apex.help.ApexMessages;
import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.raptor.liquibase.util.LiquibaseStringUtils;

/**
 * APEX related helper methods
 */
public class ApexInstallScriptGenerator {

    public enum Position {
        TOP,
        BOTTOM,
        SINGLE;
    }

    /**
     * Closes the root element opened by genControllerHeader; it is appended after the changeSet.
     */
    protected static final String DATABASE_CHANGE_LOG_FOOTER = "</databaseChangeLog> \n";

    public static String genApexController(String appId, String fileName, Connection conn) throws SQLException, IOException, NoSuchAlgorithmException {
        DBUtil dbUtil = DBUtil.getInstance(conn);
        // appId is passed as a bind value, and the workspace recorded in the script is the one the
        // application belongs to in the connected database.
        String wsId = dbUtil.executeReturnOneCol(
                "select workspace from apex_applications where application_id = :appId",
                Collections.singletonMap("appId", appId));
        String user;
        // If the connection cannot report its schema, the schema of the project's current
        // connection becomes the owner name instead.
        try {
            user = conn.getSchema();
        } catch (Exception e) {
            user = ProjectConfig.getCurrentContext().getCurrentConnection().getSchema();
        }
        // Order matters: header, then the single changeSet, then the footer, giving one
        // well-formed changelog document.
        return genControllerHeader() +
                genControllerSetup(wsId, appId, user, fileName) +
                DATABASE_CHANGE_LOG_FOOTER;
    }

    /**
     * Besides the Liquibase namespace, this declares the n0 extension namespace that the
     * runApexScript and source elements depend on.
     */
    private static String genControllerHeader() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<databaseChangeLog\n" +
                "        xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n" +
                "        xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                "        xmlns:n0=\"http://www.oracle.com/xml/ns/dbchangelog-ext\"\n" +
                "        xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog\n" +
                "        http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-4.3.xsd\">\n";
    }

    protected static String genControllerSetup(String workspace, String appId, String user, String filename) throws IOException, NoSuchAlgorithmException {

        StringBuilder setup = new StringBuilder();

        // The id is INSTALL_ plus the app id, so appId 100 gives INSTALL_100. In the PL/SQL, an
        // unset property stays as the literal text ${apex.100.workspace}, and get_prop_default
        // rebuilds that same literal, which is how the block tells an unset override from a set
        // one. The workspace and app id overrides apply only when they differ from the original
        // value and from that literal; an app id or alias override sets l_generate_offset, which
        // triggers generate_offset. The q'[...]' quoting lets values contain single quotes.
        setup.append("<changeSet id=\"INSTALL_")
                .append(appId)
                .append("\" author=\"SQLCL-Generated")
                .append("\"  %FAILONERROR% %CONTEXTS% %LABELS% %RUNALWAYS% >\n")
                .append("    <n0:runApexScript objectName=\"install\" objectType=\"SCRIPT\" ownerName=\"" + user + "\"")
                .append(" sourceType=\"STRING\"  relativeToChangelogFile=\"true\" >\n")
                .append("        <n0:source><![CDATA[\n")
                .append(" declare \n")
                .append(" -- sqlcl version      = ").append(ApexMessages.getString("SQLclVersion.VERSION")).append(" \n")
                .append(" -- override_schema    = ${apex.").append(appId).append(".schema}\n")
                .append(" -- override_alias     = ${apex.").append(appId).append(".alias}\n")
                .append(" -- override_workspace = ${apex.").append(appId).append(".workspace}\n")
                .append(" -- override_app_id    = ${apex.").append(appId).append(".appId}\n\n")
                .append(" l_app_id varchar2(255) := q'[").append(appId).append("]';  \n")
                .append(" l_workspace varchar2(255) := q'[").append(workspace).append("]'; \n\n")

                .append(" l_override_workspace varchar2(255) := q'[${apex.").append(appId).append(".workspace}]'; \n")
                .append(" l_override_schema varchar2(255) := q'[${apex.").append(appId).append(".schema}]'; \n")
                .append(" l_override_alias varchar2(255) := q'[${apex.").append(appId).append(".alias}]'; \n")
                .append(" l_override_app_id varchar2(255) := q'[${apex.").append(appId).append(".appId}]'; \n")

                .append(" l_generate_offset boolean := false;\n")
                .append("\n function get_prop_default(p_prop_name varchar2)\n")
                .append(" return varchar2 is\n")
                .append(" begin  \n")
                .append("   return '${apex.").append(appId).append(".' || p_prop_name || '}';\n")
                .append(" end;  \n\n")

                .append(" begin  \n")

                .append("  apex_application_install.clear_all(); \n\n")

                .append("  -- set workspace \n ")
                .append("    if (l_override_workspace != l_workspace and l_override_workspace != get_prop_default('workspace')) then\n")
                .append("      apex_application_install.set_workspace(l_override_workspace);\n")
                .append("  else \n")
                .append("      apex_application_install.set_workspace(l_workspace);         \n")
                .append("  end if; \n")
                .append("  commit;  \n\n")

                .append("  -- set app id \n")

                .append("  if (l_override_app_id != l_app_id and l_override_app_id != get_prop_default('appId')) then\n")
                .append("     apex_application_install.set_application_id(l_override_app_id);")
                .append("\n    l_generate_offset := true;\n")
                .append("  else  \n")
                .append("      apex_application_install.set_application_id(l_app_id);\n")
                .append("  end if; \n\n")

                .append(" if (l_override_schema != get_prop_default('schema')) then\n")
                .append("    apex_application_install.set_schema(l_override_schema);\n")
                .append("  end if;\n\n")

                .append("  -- set alias \n")
                .append("  if (l_override_alias != get_prop_default('alias')) then\n")
                .append("    apex_application_install.set_application_alias(l_override_alias);\n")
                .append("   l_generate_offset := true;\n")
                .append(" end if;\n")

                .append("\n  -- generate offset if necessary\n")
                .append(" if (l_generate_offset)  then\n")
                .append("    apex_application_install.generate_offset();\n")
                .append(" end if;\n")

                .append("end;  \n")
                .append("/\n")

                .append("-- sqlcl_checksum  ")
                .append(StageHelpers.getGuid());

        String cleanFileName = Paths.get(filename).getFileName().toString();

        // The leading newline ends the checksum comment line, which was appended without one;
        // otherwise the @ reference would become part of that comment.
        setup.append("\n@")
                .append(cleanFileName)
                .append("\n");
        // Close the main scripting
        setup.append("        ]]></n0:source>\n")
                .append("    </n0:runApexScript>\n")
                .append("</changeSet>\n");

        String change =  setup.toString();
        // failOnError and runOnChange are both set to true, while the contexts and labels
        // placeholders are given null as their replacement.
        change = LiquibaseStringUtils.replaceVal("%FAILONERROR%", "failOnError=\"true\"", change);
        change = LiquibaseStringUtils.replaceVal("%CONTEXTS%", null, change);
        change = LiquibaseStringUtils.replaceVal("%LABELS%", null, change);
        change = LiquibaseStringUtils.replaceVal("%RUNALWAYS%", "runOnChange=\"true\"", change);

        return change;
    }
}
