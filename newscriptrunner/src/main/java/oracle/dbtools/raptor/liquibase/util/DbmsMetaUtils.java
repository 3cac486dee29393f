/*
 * Produces ALTER DDL with one anonymous PL/SQL block. DBMS_METADATA_DIFF compares the two SXML
 * documents into an alter document, and DBMS_METADATA's ALTERDDL transform converts that into DDL,
 * shaped by the transform parameters. The Java side only binds the positional parameters in order
 * and reads back the CLOB out parameter.
 */
package oracle.dbtools.raptor.liquibase.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The database's own diff of two SXML documents of an object, as ALTER DDL (DBMS_METADATA_DIFF
 * and DBMS_METADATA).
 */
public final class DbmsMetaUtils {

    /**
     * The placeholders are, in order: the type for the diff, the old SXML, the new SXML, the type
     * again for openw, seven Y/N flags that the local flag function turns into booleans, the
     * collation value and the CLOB out. When the diff holds no ALTER_LIST_ITEM, the out value is
     * null.
     */
    private static final String ALTER_DDL =
            "declare\n" +
            "  h number; th number; alterxml clob; ddl clob;\n" +
            "  function flag(v varchar2) return boolean is begin return v = 'Y'; end;\n" +
            "begin\n" +
            "  h := dbms_metadata_diff.openc(?);\n" +
            "  dbms_metadata_diff.add_document(h, xmltype(?));\n" +
            "  dbms_metadata_diff.add_document(h, xmltype(?));\n" +
            "  alterxml := dbms_metadata_diff.fetch_clob(h);\n" +
            "  dbms_metadata_diff.close(h);\n" +
            "  h := dbms_metadata.openw(?);\n" +
            "  th := dbms_metadata.add_transform(h, 'ALTERDDL');\n" +
            "  dbms_metadata.set_transform_param(th, 'SQLTERMINATOR', true);\n" +
            "  dbms_metadata.set_transform_param(th, 'CONSTRAINTS', flag(?));\n" +
            "  dbms_metadata.set_transform_param(th, 'CONSTRAINTS_AS_ALTER', flag(?));\n" +
            "  dbms_metadata.set_transform_param(th, 'REF_CONSTRAINTS', flag(?));\n" +
            "  dbms_metadata.set_transform_param(th, 'STORAGE', flag(?));\n" +
            "  dbms_metadata.set_transform_param(th, 'SEGMENT_ATTRIBUTES', flag(?));\n" +
            "  dbms_metadata.set_transform_param(th, 'TABLESPACE', flag(?));\n" +
            "  dbms_metadata.set_transform_param(th, 'EMIT_SCHEMA', flag(?));\n" +
            "  dbms_metadata.set_transform_param(th, 'COLLATION_CLAUSE', ?);\n" +
            "  dbms_lob.createtemporary(ddl, true);\n" +
            "  if alterxml is not null and instr(alterxml, '<ALTER_LIST_ITEM') > 0 then\n" +
            "    dbms_metadata.convert(h, xmltype(alterxml), ddl);\n" +
            "  else\n" +
            "    ddl := null;\n" +
            "  end if;\n" +
            "  dbms_metadata.close(h);\n" +
            "  ? := ddl;\n" +
            "end;";

    private DbmsMetaUtils() {
    }

    /**
     * The ALTER DDL that turns the object of sxmlOld into that of sxmlNew, or null when they do
     * not differ. The name and schema are those of the documents.
     */
    public static String getAlterDdlWithTransform(Connection conn, String sxmlOld, String sxmlNew, String type,
            String name, boolean constraints, boolean constraintsAsAlters, boolean refConstraints, boolean storage,
            boolean segmentAttributes, boolean tablespace, boolean emitSchema, String schema, String collation)
            throws SQLException {
        try (CallableStatement cs = conn.prepareCall(ALTER_DDL)) {
            // Each ++i takes the next placeholder, so these calls must follow the order of the ?
            // marks. After the out parameter i is 13, which is its index.
            int i = 0;
            cs.setString(++i, type);
            cs.setString(++i, sxmlOld);
            cs.setString(++i, sxmlNew);
            cs.setString(++i, type);
            // The array order matches the CONSTRAINTS through EMIT_SCHEMA lines of the block.
            for (boolean b : new boolean[] { constraints, constraintsAsAlters, refConstraints, storage, segmentAttributes, tablespace, emitSchema }) {
                cs.setString(++i, b ? "Y" : "N");
            }
            cs.setString(++i, collation);
            cs.registerOutParameter(++i, Types.CLOB);
            cs.execute();
            // A null ddl comes back as null, meaning the documents do not differ.
            return cs.getString(i);
        }
    }
}
