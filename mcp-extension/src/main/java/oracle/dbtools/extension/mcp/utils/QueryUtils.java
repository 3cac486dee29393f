/*
 * Builds and runs the SQL behind the MCP tools: single-value lookups of the open mode and the
 * database character set, the session NLS list, creation of and inserts into the audit table,
 * three schema-description queries over the ALL_* dictionary views, and calls into DBMS_AGENT and
 * USER_AGENTS. The three schema queries share one filter fragment and one bind map from
 * schemaBinds, and all of them run through queryCsv, which turns any result set into quoted CSV
 * under an upper-cased header row. insertIntoDbtoolsMcpLog needs the table that
 * createDbtoolsMcpLogTable makes in the same schema. The class keeps no state, and each method
 * works on the connection or context it is handed.
 */
package oracle.dbtools.extension.mcp.utils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.extension.mcp.exceptions.ArgumentException;
import oracle.dbtools.extension.mcp.exceptions.AuditTableException;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The database queries of the MCP tools: open mode and NLS settings, the audit table, the schema
 * information over the ALL_* views, and the database's agent API (package DBMS_AGENT, view
 * USER_AGENTS).
 */
public final class QueryUtils {
    /**
     * Already upper case, as the database stores unquoted identifiers, so the bound lookup against
     * user_tables.table_name finds the table the DDL below creates.
     */
    private static final String LOG_TABLE = "DBTOOLS$MCP_LOG";

    /** The objects the schema-information binds select: the owner, a LIKE pattern and an optional comma list. */
    private static final String OBJECT_FILTER = " like :sub_object_list_regex"
            + " and (coalesce(length(:objects_list), 0) = 0 or instr(',' || upper(replace(:objects_list, ' ', '')) || ',', ',' || %s || ',') > 0)";

    /**
     * The %s in OBJECT_FILTER becomes the filtered column. The list test strips spaces,
     * upper-cases the list and wraps both sides in commas, so "dept, emp" becomes ",DEPT,EMP,",
     * which matches ",DEPT," but not ",DEP,". A zero-length list passes every name through
     * coalesce. The LIKE pattern is bound as given, with no upper-casing, so it must match the
     * stored case.
     */
    private static final String SCHEMA_OBJECTS_BASIC = "select o.object_name, o.object_type, o.status"
            + " from all_objects o where o.owner = upper(:schema) and o.object_name"
            + String.format(OBJECT_FILTER, "o.object_name")
            + " order by o.object_type, o.object_name";

    /**
     * The join to all_tables keeps only table columns and yields one row per table. Columns are
     * listed in column_id order as "NAME TYPE", with "(length)" added only for types containing
     * CHAR and " NOT NULL" for non-nullable columns, for example "ID NUMBER NOT NULL, NAME
     * VARCHAR2(30) NOT NULL". The key columns are aggregated per table in the subquery, so max()
     * only picks that single value for the group, and a table with no primary key gets null.
     */
    private static final String OPTIMIZED_DDL = "select c.table_name,"
            + " listagg(c.column_name || ' ' || c.data_type || case when c.data_type like '%CHAR%' then '(' || c.data_length || ')' end"
            + " || case when c.nullable = 'N' then ' NOT NULL' end, ', ') within group (order by c.column_id) columns,"
            + " max(pk.key_columns) primary_key"
            + " from all_tab_columns c join all_tables t on t.owner = c.owner and t.table_name = c.table_name"
            + " left join (select k.owner, k.table_name, listagg(kc.column_name, ', ') within group (order by kc.position) key_columns"
            + " from all_constraints k join all_cons_columns kc on kc.owner = k.owner and kc.constraint_name = k.constraint_name"
            + " where k.constraint_type = 'P' group by k.owner, k.table_name) pk on pk.owner = c.owner and pk.table_name = c.table_name"
            + " where c.owner = upper(:schema) and c.table_name" + String.format(OBJECT_FILTER, "c.table_name")
            + " group by c.table_name order by c.table_name";

    /**
     * One row per column, in table and column_id order. The outer joins to the comment views give
     * null where there is no comment. The two scalar subqueries list the column's constraints as
     * "TYPE:NAME", with "->TABLE" added when the constraint references another table's constraint,
     * and its indexes by name, with " UNIQUE" appended for unique ones.
     */
    private static final String SCHEMA_OBJECTS_FULL = "select c.table_name, tc.comments table_comment, c.column_name, c.data_type,"
            + " c.data_length, c.nullable, cc.comments column_comment,"
            + " (select listagg(k.constraint_type || ':' || k.constraint_name || case when r.table_name is not null then '->' || r.table_name end, ' ')"
            + " within group (order by k.constraint_name) from all_cons_columns kc"
            + " join all_constraints k on k.owner = kc.owner and k.constraint_name = kc.constraint_name"
            + " left join all_constraints r on r.owner = k.r_owner and r.constraint_name = k.r_constraint_name"
            + " where kc.owner = c.owner and kc.table_name = c.table_name and kc.column_name = c.column_name) constraints,"
            + " (select listagg(i.index_name || case when i.uniqueness = 'UNIQUE' then ' UNIQUE' end, ' ')"
            + " within group (order by i.index_name) from all_ind_columns ic"
            + " join all_indexes i on i.owner = ic.index_owner and i.index_name = ic.index_name"
            + " where ic.table_owner = c.owner and ic.table_name = c.table_name and ic.column_name = c.column_name) indexes"
            + " from all_tab_columns c join all_tables t on t.owner = c.owner and t.table_name = c.table_name"
            + " left join all_tab_comments tc on tc.owner = c.owner and tc.table_name = c.table_name"
            + " left join all_col_comments cc on cc.owner = c.owner and cc.table_name = c.table_name and cc.column_name = c.column_name"
            + " where c.owner = upper(:schema) and c.table_name" + String.format(OBJECT_FILTER, "c.table_name")
            + " order by c.table_name, c.column_id";

    /**
     * Only static members, so the class is never instantiated.
     */
    private QueryUtils() {
    }

    /**
     * Gives the single open_mode value of v$database, such as READ WRITE, so the session must be
     * able to query that view.
     */
    public static String getOpenMode(Connection conn) throws SQLException {
        return DBUtil.getInstance(conn).executeReturnOneCol("select open_mode from v$database", null);
    }

    /**
     * A database-wide setting read from nls_database_parameters, unlike the session values that
     * getNlsParams gives.
     */
    public static String getCharacterSet(Connection conn) throws SQLException {
        return DBUtil.getInstance(conn).executeReturnOneCol(
                "select value from nls_database_parameters where parameter = 'NLS_CHARACTERSET'", null);
    }

    /** The session's NLS parameters, one "NAME=value" a line. */
    public static String getNlsParams(Connection conn) throws SQLException {
        // Each row adds a line that ends in '\n', so the text ends with a newline, and it stays
        // empty if the view returns no rows.
        StringBuilder sb = new StringBuilder();
        try (PreparedStatement ps = conn.prepareStatement("select parameter, value from nls_session_parameters order by parameter");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                sb.append(rs.getString(1)).append('=').append(rs.getString(2)).append('\n');
            }
        }
        return sb.toString();
    }

    /** Creates the audit table DBTOOLS$MCP_LOG in the current schema unless it is there. */
    public static void createDbtoolsMcpLogTable(Connection conn) throws AuditTableException, SQLException {
        // Looks in user_tables first, so an existing table in the current schema is kept as it is.
        try (PreparedStatement ps = conn.prepareStatement("select count(*) from user_tables where table_name = ?")) {
            ps.setString(1, LOG_TABLE);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getInt(1) > 0) {
                    return;
                }
            }
        }
        // The identity id and the defaults for created_on and created_by fill those columns, so an
        // insert supplies only the five descriptive ones. The 4000-character log_message matches
        // the truncation in the insert.
        try (PreparedStatement ps = conn.prepareStatement("create table " + LOG_TABLE + " ("
                + "id number generated by default as identity primary key, mcp_client varchar2(200), model varchar2(200),"
                + " end_point_type varchar2(20), end_point_name varchar2(200), log_message varchar2(4000),"
                + " created_on timestamp default systimestamp, created_by varchar2(128) default user)")) {
            ps.execute();
        } catch (SQLException e) {
            // Only a failed create is wrapped as AuditTableException, while a failure of the
            // existence check above propagates as a plain SQLException.
            throw new AuditTableException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Writes one audit row into the table created above. The type must not be null, since its enum
     * constant name is what gets stored.
     */
    public static void insertIntoDbtoolsMcpLog(Connection conn, String mcpClient, String model,
            McpUtils.McpCapabilities type, String name, String message) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("insert into " + LOG_TABLE
                + " (mcp_client, model, end_point_type, end_point_name, log_message) values (?, ?, ?, ?, ?)")) {
            ps.setString(1, mcpClient);
            ps.setString(2, model);
            ps.setString(3, type.name());
            ps.setString(4, name);
            // Keeps the first 4000 characters of a longer message, so a 4500-character message is
            // stored as 4000, while null is stored as null.
            ps.setString(5, message == null || message.length() <= 4000 ? message : message.substring(0, 4000));
            ps.executeUpdate();
        }
    }

    /** The query listing the schema's objects (binds :schema, :sub_object_list_regex, :objects_list). */
    public static String getSchemaObjectsBasic(ScriptRunnerContext ctx) {
        return SCHEMA_OBJECTS_BASIC;
    }

    /** The query giving each table's columns, constraints, indexes and comments. */
    public static String getSchemaObjectsFull(ScriptRunnerContext ctx) {
        return SCHEMA_OBJECTS_FULL;
    }

    /** The query giving a one-line outline of each table: its columns and primary key. */
    public static String getOptimizedDdl(ScriptRunnerContext ctx) {
        return OPTIMIZED_DDL;
    }

    /**
     * Runs on the context's current connection. The result is CSV headed
     * "OBJECT_NAME","OBJECT_TYPE","STATUS", one row per matching object ordered by type and then
     * name.
     */
    public static String getSchemaObjectsBasic(ScriptRunnerContext ctx, String schema, String objectsList, String filter) throws SQLException {
        return queryCsv(ctx.getCurrentConnection(), getSchemaObjectsBasic(ctx), schemaBinds(schema, objectsList, filter));
    }

    public static String getSchemaObjectsFull(ScriptRunnerContext ctx, String schema, String objectsList, String filter) throws SQLException {
        // The same binds and CSV shape as the basic listing, but one row per table column.
        return queryCsv(ctx.getCurrentConnection(), getSchemaObjectsFull(ctx), schemaBinds(schema, objectsList, filter));
    }

    public static String getOptimizedDdl(ScriptRunnerContext ctx, String schema, String objectsList, String filter) throws SQLException {
        // Gives one CSV row per table, with the columns TABLE_NAME, COLUMNS and PRIMARY_KEY.
        return queryCsv(ctx.getCurrentConnection(), getOptimizedDdl(ctx), schemaBinds(schema, objectsList, filter));
    }

    /** Registers an agent from its JSON specification. */
    public static void createAgent(Connection conn, String agentName, String agentSpec) throws SQLException {
        try {
            // The spec is parsed only to check that it is a JSON object, and the original string,
            // not the parsed tree, is what goes to the database. An array or scalar such as "[1]"
            // gets the same AGENT_SPEC_INVALID message as text that does not parse.
            JsonNode spec = new ObjectMapper().readTree(agentSpec);
            if (spec == null || !spec.isObject()) {
                throw new ArgumentException(McpMessages.format("AGENT_SPEC_INVALID", agentSpec));
            }
        } catch (java.io.IOException e) {
            throw new ArgumentException(McpMessages.format("AGENT_SPEC_INVALID", e.getLocalizedMessage()));
        }
        // Uses JDBC call escape syntax, so the driver turns it into a procedure call taking the
        // name and the spec.
        try (CallableStatement cs = conn.prepareCall("{call dbms_agent.create_agent(?, ?)}")) {
            cs.setString(1, agentName);
            cs.setString(2, agentSpec);
            cs.execute();
        }
    }

    public static void deleteAgent(Connection conn, String agentName) throws SQLException {
        try (CallableStatement cs = conn.prepareCall("{call dbms_agent.drop_agent(?)}")) {
            cs.setString(1, agentName);
            cs.execute();
        }
    }

    /** The agent's name, description, creation time and specification. */
    public static String describeAgent(Connection conn, String agentName) throws SQLException {
        // Only agents of the current schema are looked at, matched exactly by name, so the case of
        // the name must match the stored one.
        try (PreparedStatement ps = conn.prepareStatement(
                "select agent_name, description, created, spec from user_agents where agent_name = ?")) {
            ps.setString(1, agentName);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new ArgumentException(McpMessages.format("AGENT_NOT_FOUND", agentName));
                }
                // A null column shows up as the text "null", because of string concatenation.
                return "Agent: " + rs.getString(1) + "\nDescription: " + rs.getString(2)
                        + "\nCreated: " + rs.getString(3) + "\nSpecification:\n" + rs.getString(4);
            }
        }
    }

    /** The current schema's agents as CSV. */
    public static String listAgents(Connection conn) throws SQLException {
        // The map is empty because the query has no binds. With no agents, the result is only the
        // header line.
        return queryCsv(conn, "select agent_name, description, created from user_agents order by agent_name", Map.of());
    }

    /** Runs the agent on the input and gives its answer. */
    public static String executeAgent(Connection conn, String agentName, String input) throws SQLException {
        // run_agent is called as a function inside a select from dual, so its return value comes
        // back as a one-row, one-column result.
        try (PreparedStatement ps = conn.prepareStatement("select dbms_agent.run_agent(?, ?) from dual")) {
            ps.setString(1, agentName);
            ps.setString(2, input);
            try (ResultSet rs = ps.executeQuery()) {
                // dual has exactly one row, so this row holds the function's answer.
                rs.next();
                return rs.getString(1);
            }
        }
    }

    private static Map<String, Object> schemaBinds(String schema, String objectsList, String filter) {
        // The keys are the bind names without their colon. Map.of throws NullPointerException on a
        // null value, so all three arguments must be non-null, and an empty objectsList is the way
        // to ask for no list filter.
        return Map.of("schema", schema, "sub_object_list_regex", filter, "objects_list", objectsList);
    }

    /** Runs a query whose :name binds take the given values, and gives its rows as CSV with a header. */
    static String queryCsv(Connection conn, String sql, Map<String, Object> binds) throws SQLException {
        StringBuilder csv = new StringBuilder();
        // DBUtil binds the values by name, and try-with-resources closes the result set even when
        // a row fails to read.
        try (ResultSet rs = DBUtil.getInstance(conn).executeOracleQuery(sql, binds)) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                // The labels are upper-cased and always quoted, for example
                // "OBJECT_NAME","OBJECT_TYPE","STATUS".
                csv.append(i > 1 ? "," : "").append('"').append(md.getColumnLabel(i).toUpperCase()).append('"');
            }
            csv.append('\n');
            while (rs.next()) {
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String v = rs.getString(i);
                    // A null becomes an empty field with no quotes. Any other value, numbers
                    // included since getString is used, is quoted with its inner quotes doubled,
                    // so 10 and Say "hi" give "10","Say ""hi""".
                    csv.append(i > 1 ? "," : "").append(v == null ? "" : '"' + v.replace("\"", "\"\"") + '"');
                }
                csv.append('\n');
            }
        }
        return csv.toString();
    }
}
