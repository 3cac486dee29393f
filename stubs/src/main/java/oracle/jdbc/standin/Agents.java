/*
 * Part of the stand-in for the Oracle database (see oracle.jdbc.OracleDriver): the database's
 * agent API, package DBMS_AGENT (CREATE_AGENT, DROP_AGENT, RUN_AGENT) over the table
 * PUBLIC.STANDIN$AGENT and the view USER_AGENTS, declared in dictionary.sql. No language model
 * runs here: RUN_AGENT answers by filling the stored specification's system prompt with the input.
 */
package oracle.jdbc.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.util.json.JSONObject;
import org.h2.util.json.JSONString;
import org.h2.util.json.JSONStringSource;
import org.h2.util.json.JSONValue;
import org.h2.util.json.JSONValueTarget;

public final class Agents {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*(\\w+)\\s*\\}\\}");

    private Agents() {
    }

    /** Stores an agent of the current schema; its spec must be a JSON object. */
    public static void createAgent(Connection conn, String name, String spec) throws SQLException {
        JSONObject json = object(spec);
        try (PreparedStatement ps = conn.prepareStatement(
                "insert into PUBLIC.STANDIN$AGENT(OWNER, AGENT_NAME, DESCRIPTION, SPEC) values (?, ?, ?, ?)")) {
            ps.setString(1, conn.getSchema());
            ps.setString(2, name);
            ps.setString(3, text(json, "description"));
            ps.setString(4, spec);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw e.getErrorCode() == 23505 ? error(20001, "agent " + name + " already exists") : e;
        }
    }

    public static void dropAgent(Connection conn, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("delete from PUBLIC.STANDIN$AGENT where OWNER = ? and AGENT_NAME = ?")) {
            ps.setString(1, conn.getSchema());
            ps.setString(2, name);
            if (ps.executeUpdate() == 0) {
                throw error(20002, "agent " + name + " does not exist");
            }
        }
    }

    /**
     * The agent's answer: its system prompt (or description) with each {{name}} placeholder filled
     * from the input (a JSON object of values, or a text that fills every placeholder), the text
     * input appended when the prompt has no placeholder.
     */
    public static String runAgent(Connection conn, String name, String input) throws SQLException {
        String spec;
        try (PreparedStatement ps = conn.prepareStatement("select SPEC from PUBLIC.STANDIN$AGENT where OWNER = ? and AGENT_NAME = ?")) {
            ps.setString(1, conn.getSchema());
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw error(20002, "agent " + name + " does not exist");
                }
                spec = rs.getString(1);
            }
        }
        JSONObject json = object(spec);
        Map<String, String> values = new LinkedHashMap<>();
        String trimmed = input == null ? "" : input.trim();
        if (trimmed.startsWith("{")) {
            for (Map.Entry<String, JSONValue> member : object(trimmed).getMembers()) {
                values.put(member.getKey(), member.getValue() instanceof JSONString
                        ? ((JSONString) member.getValue()).getString() : member.getValue().toString());
            }
        }
        String prompt = text(json, "system_prompt");
        prompt = prompt != null ? prompt : String.valueOf(text(json, "description"));
        Matcher m = PLACEHOLDER.matcher(prompt);
        StringBuilder answer = new StringBuilder();
        boolean placeholders = false;
        while (m.find()) {
            placeholders = true;
            String value = values.isEmpty() ? trimmed : values.getOrDefault(m.group(1), m.group());
            m.appendReplacement(answer, Matcher.quoteReplacement(value));
        }
        m.appendTail(answer);
        if (!placeholders && values.isEmpty()) {
            answer.append("\n").append(trimmed);
        }
        JSONValue llm = json.getFirst("llm_config");
        String model = llm instanceof JSONObject ? text((JSONObject) llm, "model_id") : null;
        return (text(json, "name") != null ? text(json, "name") : name) + " (" + (model != null ? model : "no model") + "): "
                + answer;
    }

    private static JSONObject object(String text) throws SQLException {
        try {
            JSONValue value = JSONStringSource.parse(text, new JSONValueTarget());
            if (value instanceof JSONObject) {
                return (JSONObject) value;
            }
        } catch (RuntimeException e) {
            // reported below
        }
        throw error(20003, "not a JSON object: " + text);
    }

    private static String text(JSONObject json, String member) {
        JSONValue value = json.getFirst(member);
        return value instanceof JSONString ? ((JSONString) value).getString() : null;
    }

    private static SQLException error(int code, String message) {
        return new SQLException("ORA-" + code + ": " + message, "72000", code);
    }
}
