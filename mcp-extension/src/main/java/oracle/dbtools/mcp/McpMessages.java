/*
 * Looks up the MCP server's message texts by key through one shared instance built on this class's
 * class loader; format passes its arguments along with the key, as the query and job code do for
 * their errors.
 */
package oracle.dbtools.mcp;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * The MCP server's messages, from the bundle oracle/dbtools/mcp/McpMessages.
 */
public class McpMessages extends MessagesBase {
    private static final String BUNDLE_NAME = "oracle.dbtools.mcp.McpMessages";
    private static final McpMessages INSTANCE = new McpMessages();

    private McpMessages() {
        super(BUNDLE_NAME, McpMessages.class.getClassLoader());
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
}
