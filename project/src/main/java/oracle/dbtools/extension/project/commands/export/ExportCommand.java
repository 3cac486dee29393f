/*
 * Exports each listed schema: its tables, views, sequences, procedures and functions, plus indexes
 * that no constraint uses. Each object's DDL is fetched, given its terminator and the snapshot
 * line, and written only when the text differs from the file on disk. The
 * export.setTransform.emitSchema setting decides whether schema qualifiers stay in the DDL. The
 * returned count is of files written, while the message for each schema counts all objects listed.
 */
package oracle.dbtools.extension.project.commands.export;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;

/**
 * project export: writes each object of the schemas to src/database/&lt;schema&gt;/&lt;types&gt;/
 * &lt;name&gt;.sql, its DDL as the database gives it and the snapshot line. A file whose text
 * is unchanged is not written again.
 */
public final class ExportCommand {

    private static final String OBJECTS = "select object_name, object_type from all_objects where owner = ?"
            + " and object_type in ('TABLE', 'VIEW', 'SEQUENCE', 'PROCEDURE', 'FUNCTION') order by object_type, object_name";
    /** Indexes of their own; those of constraints come with the table. */
    private static final String INDEXES = "select index_name, 'INDEX' from all_indexes i where owner = ?"
            + " and not exists (select 1 from all_constraints c where c.owner = i.owner and c.index_name = i.index_name)"
            + " order by index_name";

    /** A project that holds the diff of two database versions; no command here makes one. */
    private static boolean rdbmsDiffProject = false;

    private ExportCommand() {
    }

    public static boolean isRdbmsDiffProject() {
        return rdbmsDiffProject;
    }

    /**
     * Exports the schemas into the project at root and returns the number of files written.
     */
    public static int export(Connection conn, Path root, List<String> schemas) throws SQLException, IOException, StageProcessException {
        // Only an explicit false turns schema qualifiers off; a missing setting keeps them.
        boolean emitSchema = !Boolean.FALSE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.emitSchema"));
        int written = 0;
        for (String s : schemas) {
            // Names are trimmed and upper-cased before the dictionary queries, so " hr " becomes
            // HR.
            String schema = s.trim().toUpperCase(Locale.ROOT);
            List<String[]> objects = new ArrayList<>();
            // Each query binds the owner as its only parameter. Objects come first, ordered by
            // type and name, then indexes ordered by name.
            for (String query : new String[] { OBJECTS, INDEXES }) {
                try (PreparedStatement ps = conn.prepareStatement(query)) {
                    ps.setString(1, schema);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            objects.add(new String[] { rs.getString(1), rs.getString(2) });
                        }
                    }
                }
            }
            for (String[] o : objects) {
                String name = o[0];
                String type = o[1];
                String ddl = DbmsMetadata.getDdl(conn, type, name, schema).trim();
                if (!emitSchema) {
                    // Removes the quoted owner prefix: with schema HR, "HR"."EMP" becomes "EMP".
                    // Pattern.quote keeps any special characters in the schema name literal.
                    ddl = ddl.replaceAll("\"" + Pattern.quote(schema) + "\"\\.", "");
                }
                boolean plsql = type.equals("PROCEDURE") || type.equals("FUNCTION");
                // Procedures and functions end with a slash on its own line, and other DDL with a
                // semicolon. A terminator that is already there is not added again.
                if (plsql && !ddl.endsWith("/")) {
                    ddl = ddl + "\n/";
                } else if (!plsql && !ddl.endsWith(";")) {
                    ddl = ddl + ";";
                }
                String text = DbmsMetadata.appendSxmlAndHash(schema, type, name, ddl, null);
                Path file = StageHelpers.getDestPath(root.resolve("src").resolve("database").toString(), schema, type,
                        name.toLowerCase(Locale.ROOT) + ".sql");
                // The comparison covers the whole text, snapshot line included, so a file whose
                // object is unchanged is left untouched and not counted.
                if (!Files.exists(file) || !Files.readString(file, StandardCharsets.UTF_8).equals(text)) {
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, text, StandardCharsets.UTF_8);
                    GeneralMessages.verboseMessage("Exported " + root.relativize(file));
                    written++;
                }
            }
            // This counts every object found, whether or not its file was written.
            GeneralMessages.generalMessage("Exported " + objects.size() + " objects of schema " + schema);
        }
        return written;
    }
}
