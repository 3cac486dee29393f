package oracle.dbtools.mcp.api;

import io.modelcontextprotocol.server.McpServer;

import java.util.Optional;

/**
 * The MCP server's extension points: each {@link Feature} found through ServiceLoader adds its
 * tools, resources or prompts to the server's {@link Definition}.
 */
public interface Mcp {

    /** A part of the server, loaded through ServiceLoader. */
    interface Feature {
        void configure(Mcp.Definition definition);

        /** A disabled feature is not configured. */
        default boolean isEnabled() {
            return true;
        }
    }

    /** The server being defined, and the objects the container holds for the features. */
    interface Definition {
        McpServer.SingleSessionSyncSpecification specification();

        <T> Optional<T> find(Class<T> type);
    }
}
