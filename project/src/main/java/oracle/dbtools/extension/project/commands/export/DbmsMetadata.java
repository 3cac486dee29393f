package oracle.dbtools.extension.project.commands.export;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;

/**
 * An object's DDL as the database gives it (DBMS_METADATA), and the snapshot line that follows
 * it in the project's files.
 */
public final class DbmsMetadata {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private DbmsMetadata() {
    }

    public static String getDdl(Connection conn, String type, String name, String schema) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("select dbms_metadata.get_ddl(?, ?, ?) from dual")) {
            ps.setString(1, type);
            ps.setString(2, name);
            ps.setString(3, schema);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getString(1);
            }
        }
    }

    /**
     * The DDL, trimmed, then the snapshot line: -- sqlcl_snapshot {"hash":…,"type":…,"name":…,
     * "schemaName":…} with the hash of the DDL (StageHelpers.getSha1fromString), and the SXML
     * when there is one. A null schema is left out.
     */
    public static String appendSxmlAndHash(String schema, String type, String name, String ddl, String sxml) throws StageProcessException {
        String body = ddl.trim();
        ObjectNode snap = MAPPER.createObjectNode();
        snap.put("hash", StageHelpers.getSha1fromString(body));
        snap.put("type", type);
        snap.put("name", name);
        if (schema != null) {
            snap.put("schemaName", schema);
        }
        if (sxml != null) {
            snap.put("sxml", sxml);
        }
        return body + "\n\n" + StageHelpers.MARK + " " + snap + "\n";
    }
}
