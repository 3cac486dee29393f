/*
 * Part of the stand-in for the Oracle database (see oracle.jdbc.OracleDriver): the function
 * DBMS_METADATA.GET_DDL(object_type, name, schema), which writes the DDL of a table, view,
 * sequence or index from the H2 catalogue (INFORMATION_SCHEMA), and of a procedure or function
 * from the source that Standin keeps, in the form the Oracle database gives it, without a terminator. Names the stand-in generated for unnamed constraints are left
 * out, as the database leaves out system-generated names.
 */
package oracle.jdbc.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real DBMS_METADATA.GET_DDL, the DDL written here carries no storage, segment or
 * tablespace clauses for tables and indexes, and only these six object types are handled; any
 * other type gives ORA-31600.
 */
public final class DbmsMetadata {

    private DbmsMetadata() {
    }

    public static String getDdl(Connection conn, String type, String name, String schema) throws SQLException {
        switch (type.toUpperCase()) {
        case "TABLE": return table(conn, schema, name);
        case "VIEW": return view(conn, schema, name);
        case "SEQUENCE": return sequence(conn, schema, name);
        case "INDEX": return index(conn, schema, name);
        case "PROCEDURE": case "FUNCTION": return unit(conn, type.toUpperCase(), schema, name);
        default: throw new SQLException("ORA-31600: invalid input value " + type + " for parameter OBJECT_TYPE in function GET_DDL");
        }
    }

    private static SQLException notFound(String type, String schema, String name) {
        return new SQLException("ORA-31603: object \"" + name + "\" of type " + type + " not found in schema \"" + schema + "\"");
    }

    private static String q(String name) {
        return "\"" + name + "\"";
    }

    /** The Oracle name of an H2 column type. */
    static String oracleType(String type, Long length, Integer precision, Integer scale, Integer datetimePrecision) {
        switch (type) {
        case "CHARACTER VARYING": return "VARCHAR2(" + length + ")";
        case "CHARACTER": return "CHAR(" + length + ")";
        case "CHARACTER LARGE OBJECT": return "CLOB";
        case "BINARY LARGE OBJECT": return "BLOB";
        case "BINARY VARYING": return "RAW(" + length + ")";
        case "NUMERIC": return "NUMBER(" + precision + "," + (scale == null ? 0 : scale) + ")";
        case "DECFLOAT": return "NUMBER";
        case "INTEGER": case "BIGINT": case "SMALLINT": case "TINYINT": return "NUMBER(*,0)";
        case "DOUBLE PRECISION": return "FLOAT(126)";
        case "REAL": return "BINARY_FLOAT";
        case "TIMESTAMP": return datetimePrecision != null && datetimePrecision == 0 ? "DATE" : "TIMESTAMP (" + datetimePrecision + ")";
        case "TIMESTAMP WITH TIME ZONE": return "TIMESTAMP (" + datetimePrecision + ") WITH TIME ZONE";
        default: return type;
        }
    }

    private static List<String> columns(Connection conn, String view, String schema, String constraintOrIndex, String column) throws SQLException {
        List<String> ret = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("select " + column + " from information_schema." + view
                + " where " + (view.equals("INDEX_COLUMNS") ? "index" : "constraint") + "_schema = ? and "
                + (view.equals("INDEX_COLUMNS") ? "index" : "constraint") + "_name = ? order by ordinal_position")) {
            ps.setString(1, schema);
            ps.setString(2, constraintOrIndex);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ret.add(rs.getString(1));
                }
            }
        }
        return ret;
    }

    private static String list(List<String> cols) {
        return "(" + String.join(", ", cols) + ")";
    }

    private static String table(Connection conn, String schema, String name) throws SQLException {
        List<String> items = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("select column_name, data_type, character_maximum_length,"
                + " numeric_precision, numeric_scale, datetime_precision, column_default, is_nullable"
                + " from information_schema.columns where table_schema = ? and table_name = ? order by ordinal_position")) {
            ps.setString(1, schema);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String col = q(rs.getString(1)) + " " + oracleType(rs.getString(2), (Long) rs.getObject(3),
                            (Integer) rs.getObject(4), (Integer) rs.getObject(5), (Integer) rs.getObject(6));
                    if (rs.getString(7) != null) {
                        col += " DEFAULT " + rs.getString(7);
                    }
                    if ("NO".equals(rs.getString(8))) {
                        col += " NOT NULL ENABLE";
                    }
                    items.add(col);
                }
            }
        }
        if (items.isEmpty()) {
            throw notFound("TABLE", schema, name);
        }
        try (PreparedStatement ps = conn.prepareStatement("select c.constraint_name, c.constraint_type,"
                + " r.unique_constraint_schema, r.unique_constraint_name, r.delete_rule, k.check_clause"
                + " from information_schema.table_constraints c"
                + " left join information_schema.referential_constraints r"
                + " on r.constraint_schema = c.constraint_schema and r.constraint_name = c.constraint_name"
                + " left join information_schema.check_constraints k"
                + " on k.constraint_schema = c.constraint_schema and k.constraint_name = c.constraint_name"
                + " where c.table_schema = ? and c.table_name = ?"
                + " order by case c.constraint_type when 'PRIMARY KEY' then 1 when 'UNIQUE' then 2 when 'CHECK' then 3 else 4 end,"
                + " c.constraint_name")) {
            ps.setString(1, schema);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String cname = rs.getString(1);
                    String item = cname.startsWith("CONSTRAINT_") ? "" : "CONSTRAINT " + q(cname) + " ";
                    List<String> cols = columns(conn, "KEY_COLUMN_USAGE", schema, cname, "'\"' || column_name || '\"'");
                    switch (rs.getString(2)) {
                    case "PRIMARY KEY": item += "PRIMARY KEY " + list(cols); break;
                    case "UNIQUE": item += "UNIQUE " + list(cols); break;
                    case "CHECK": item += "CHECK (" + rs.getString(6) + ")"; break;
                    default: {
                        String rschema = rs.getString(3);
                        String rcons = rs.getString(4);
                        String rtable = null;
                        try (PreparedStatement p2 = conn.prepareStatement("select table_name from information_schema.table_constraints"
                                + " where constraint_schema = ? and constraint_name = ?")) {
                            p2.setString(1, rschema);
                            p2.setString(2, rcons);
                            try (ResultSet r2 = p2.executeQuery()) {
                                if (r2.next()) {
                                    rtable = r2.getString(1);
                                }
                            }
                        }
                        // Only a CASCADE delete rule is written, so a foreign key whose H2 rule is
                        // SET NULL loses it, where the Oracle database would show ON DELETE SET
                        // NULL.
                        item += "FOREIGN KEY " + list(cols) + " REFERENCES " + q(rschema) + "." + q(rtable) + " "
                                + list(columns(conn, "KEY_COLUMN_USAGE", rschema, rcons, "'\"' || column_name || '\"'"))
                                + ("CASCADE".equals(rs.getString(5)) ? " ON DELETE CASCADE" : "");
                    }
                    }
                    items.add(" " + item + " ENABLE");
                }
            }
        }
        return "CREATE TABLE " + q(schema) + "." + q(name) + " \n   (\t" + String.join(", \n\t", items) + "\n   ) ";
    }

    private static String view(Connection conn, String schema, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("select view_definition from information_schema.views"
                + " where table_schema = ? and table_name = ?")) {
            ps.setString(1, schema);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw notFound("VIEW", schema, name);
                }
                // The view's column list, which the real GET_DDL writes after the view name, is
                // left out, and the query is H2's stored form of the definition rather than the
                // text as it was written.
                return "CREATE OR REPLACE FORCE EDITIONABLE VIEW " + q(schema) + "." + q(name) + " AS \n  " + rs.getString(1);
            }
        }
    }

    private static String sequence(Connection conn, String schema, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("select minimum_value, maximum_value, increment, base_value,"
                + " cache, cycle_option from information_schema.sequences where sequence_schema = ? and sequence_name = ?")) {
            ps.setString(1, schema);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw notFound("SEQUENCE", schema, name);
                }
                long cache = rs.getLong(5);
                return "CREATE SEQUENCE " + q(schema) + "." + q(name) + "  MINVALUE " + rs.getString(1) + " MAXVALUE "
                        + rs.getString(2) + " INCREMENT BY " + rs.getString(3) + " START WITH " + rs.getString(4)
                        + (cache > 1 ? " CACHE " + cache : " NOCACHE") + " NOORDER  "
                        + ("YES".equals(rs.getString(6)) ? "CYCLE" : "NOCYCLE");
            }
        }
    }

    private static String unit(Connection conn, String type, String schema, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("select text from public.standin$source"
                + " where owner = ? and name = ? and type = ?")) {
            ps.setString(1, schema);
            ps.setString(2, name);
            ps.setString(3, type);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw notFound(type, schema, name);
                }
                return "CREATE OR REPLACE EDITIONABLE " + type + " " + q(schema) + "." + q(name) + rs.getString(1);
            }
        }
    }

    private static String index(Connection conn, String schema, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("select table_schema, table_name, index_type_name"
                + " from information_schema.indexes where index_schema = ? and index_name = ?")) {
            ps.setString(1, schema);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw notFound("INDEX", schema, name);
                }
                List<String> cols = columns(conn, "INDEX_COLUMNS", schema, name,
                        "'\"' || column_name || '\"' || case ordering_specification when 'DESC' then ' DESC' else '' end");
                return "CREATE " + (rs.getString(3).startsWith("UNIQUE") ? "UNIQUE " : "") + "INDEX " + q(schema) + "."
                        + q(name) + " ON " + q(rs.getString(1)) + "." + q(rs.getString(2)) + " " + list(cols) + " ";
            }
        }
    }
}
