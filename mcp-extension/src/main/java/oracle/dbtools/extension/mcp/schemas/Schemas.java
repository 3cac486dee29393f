/*
 * Loads the JSON input schemas for the MCP tools from one bundled schemas.json and serves them by
 * enum name. The first getSchema call triggers init, which parses the file into a map keyed by
 * each top-level property name. Later calls reuse that map.
 */
package oracle.dbtools.extension.mcp.schemas;

import com.fasterxml.jackson.databind.JsonNode;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.core.io.InputOutputStreams;
import oracle.dbtools.mcp.McpMessages;

public class Schemas {
    /**
     * Shared, reusable JSON mapper for deserialization.
     */
    private static final McpJsonMapper JSON_MAPPER = McpJsonMapper.getDefault();
    private static final String SCHEMAS_RESOURCE = "oracle/dbtools/mcp/schemas.json";

    /**
     * Null until init runs, and replaced as a whole on each init call.
     */
    private static Map<String, McpSchema.JsonSchema> schemas;

    /**
     * Each constant's name() is the lookup key, so it must match a top-level key in schemas.json
     * exactly; for example, RUN_SQL_SCHEMA looks up the key "RUN_SQL_SCHEMA".
     */
    public enum SchemaName {
        CONNECTION_SCHEMA,
        DBTOOLS_GET_TOOL_REQUEST_SCHEMA,
        RUN_SQL_SCHEMA,
        RUN_SQL_CL_SCHEMA,
        DISCONNECT_SCHEMA,
        LIST_CONNECTIONS_SCHEMA,
        SCHEMA_INFORMATION_SCHEMA,
        SHOW_CONNECTION_SCHEMA,
        LIST_AGENTS_SCHEMA,
        CREATE_AGENT_SCHEMA,
        EXECUTE_AGENT_SCHEMA,
        DESCRIBE_AGENT_SCHEMA,
        DELETE_AGENT_SCHEMA
    }

    public enum ToolsExecutionType {
        SYNCHRONOUS,
        ASYNCHRONOUS
    }

    public static synchronized void init() {
        schemas = Schemas.loadSchemas();
    }

    private static Map<String, McpSchema.JsonSchema> loadSchemas() {
        Map<String, McpSchema.JsonSchema> result = new HashMap<>();
        try (InputStream inputStream = Schemas.class.getClassLoader().getResourceAsStream(SCHEMAS_RESOURCE)) {
            if (inputStream == null) {
                throw new FileNotFoundException(
                    McpMessages.format("RESOURCE_NOT_FOUND_EXCEPTION", SCHEMAS_RESOURCE));
            }

            byte[] content = InputOutputStreams.instance().asByteArray(inputStream);
            JsonNode root = JSON_MAPPER.readValue(content, JsonNode.class);
            // Each top-level entry is converted on its own into a JsonSchema, so every value in
            // the file must fit that type.
            root.fields()
                .forEachRemaining(entry ->
                    result.put(entry.getKey(), JSON_MAPPER.convertValue(entry.getValue(), McpSchema.JsonSchema.class)));
        } catch (IOException e) {
            // A missing or unparsable file becomes an IllegalStateException, so callers see it as
            // an unchecked configuration failure.
            throw new IllegalStateException(
                McpMessages.format("FAILED_TO_LOAD_SCHEMA_EXCEPTION", SCHEMAS_RESOURCE), e);
        }
        return result;
    }

    public static McpSchema.JsonSchema getSchema(SchemaName name) {
        if (schemas == null) {
            init();
        }
        McpSchema.JsonSchema schema = schemas.get(name.name());
        // A name absent from the file is reported as IllegalArgumentException rather than returned
        // as null.
        if (schema == null) {
            throw new IllegalArgumentException(McpMessages.format("SCHEMA_NOT_FOUND_EXCEPTION", name));
        }
        return schema;
    }
}
