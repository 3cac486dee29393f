package oracle.dbtools.extension.mcp.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.Map;

import oracle.dbtools.extension.mcp.exceptions.ArgumentException;
import oracle.dbtools.extension.mcp.exceptions.AuditTableException;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * What the tools share: their fixed texts, argument reading and the audit of every call (a row in
 * DBTOOLS$MCP_LOG when the database is open read-write, and a line in the MCP log file).
 */
public final class McpUtils {
    public static final String MCP_FIXED_ARGS_PROMPT = "\nAlways pass the `model` argument: the name and version of the language model that makes the call.";
    public static final String MODEL_DEFAULT_VALUE = "UNKNOWN-LLM";
    /** The program name the MCP server's database sessions carry. */
    public static final String PRODUCT_NAME = "SQLShell-MCP";
    public static final String MCP_RETURN_FORMAT = "csv";
    public static final String MCP_MESSAGE_NOTE = "\nNote: queries return their rows as CSV; other commands return the text the shell prints.";
    /** The system property that names the MCP log file; by default ~/.dbtools/mcp.log. */
    public static final String MCP_LOG_FILE_PROPERTY = "dbtools.mcp.log";

    public enum McpCapabilities {
        TOOL
    }

    private McpUtils() {
    }

    /** The argument as text; missing or blank throws ArgumentException. */
    public static String requiredArgument(Map<String, Object> arguments, String name) {
        Object value = arguments == null ? null : arguments.get(name);
        if (value == null || String.valueOf(value).isBlank()) {
            throw new ArgumentException(McpMessages.format("MISSING_ARGUMENT", name));
        }
        return String.valueOf(value);
    }

    /** The argument as text, or the default when it is missing. */
    public static String optionalArgument(Map<String, Object> arguments, String name, String defaultValue) {
        Object value = arguments == null ? null : arguments.get(name);
        return value == null ? defaultValue : String.valueOf(value);
    }

    /** True when there is a connection and its database is open READ WRITE. */
    public static boolean isReadWriteOpenMode(ScriptRunnerContext ctx) {
        Connection conn = ctx.getCurrentConnection();
        try {
            return conn != null && !conn.isClosed() && "READ WRITE".equalsIgnoreCase(QueryUtils.getOpenMode(conn));
        } catch (SQLException e) {
            return false;
        }
    }

    /** Audits one call: a row in DBTOOLS$MCP_LOG when the database is open read-write, and a log file line. */
    public static void mcpLogs(ScriptRunnerContext ctx, String name, String model, String mcpClient,
            McpCapabilities type, String message) throws AuditTableException {
        if (isReadWriteOpenMode(ctx)) {
            try {
                QueryUtils.createDbtoolsMcpLogTable(ctx.getCurrentConnection());
                QueryUtils.insertIntoDbtoolsMcpLog(ctx.getCurrentConnection(), mcpClient, model, type, name, message);
            } catch (SQLException e) {
                throw new AuditTableException(e.getLocalizedMessage(), e);
            }
        }
        appendMcpLogFile(name, model, mcpClient, message);
    }

    /** Takes out what would end or open a comment, so the text can stand inside one. */
    public static String sanitizeSqlComments(String text) {
        return text == null ? "" : text.replace("*/", "").replace("/*", "");
    }

    /** Puts the comment after the statement's first word: "select x" becomes "select comment x". */
    public static String injectAfterFirstWord(String sql, String comment) {
        String text = sql.stripLeading();
        int end = 0;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
            end++;
        }
        return text.substring(0, end) + " " + comment + text.substring(end);
    }

    /** Appends one line (time, client, model, tool, message) to the MCP log file. */
    public static void appendMcpLogFile(String name, String model, String mcpClient, String message) {
        Path file = Path.of(System.getProperty(MCP_LOG_FILE_PROPERTY,
                Path.of(System.getProperty("user.home"), ".dbtools", "mcp.log").toString()));
        String line = String.join("\t", OffsetDateTime.now().toString(), mcpClient, model, name,
                String.valueOf(message).replace('\n', ' ')) + System.lineSeparator();
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println(McpMessages.format("MCP_ERROR", e.getLocalizedMessage()));
        }
    }
}
