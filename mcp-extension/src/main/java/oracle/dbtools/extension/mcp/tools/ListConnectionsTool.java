/*
 * Builds the MCP tool "list-connections", whose handler returns a comma-separated list of
 * connection display strings. It reads four optional arguments and turns them into a three-slot
 * ConnectionFilter array: name, definition type and username. ConnectionUtils.listConnections
 * applies that array. An audit entry is written only when the shared context holds a connection.
 * SQLException and AuditTableException become an error result with isError set to true.
 */
package oracle.dbtools.extension.mcp.tools;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.extension.mcp.exceptions.AuditTableException;
import oracle.dbtools.extension.mcp.schemas.Schemas;
import oracle.dbtools.extension.mcp.utils.ConnectionDetailsFactory;
import oracle.dbtools.extension.mcp.utils.ConnectionFilter;
import oracle.dbtools.extension.mcp.utils.ConnectionType;
import oracle.dbtools.extension.mcp.utils.ConnectionUtils;
import oracle.dbtools.extension.mcp.utils.McpUtils;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Tool for listing database connections.
 *
 */
public class ListConnectionsTool implements McpTool {

	private final String toolName = "list-connections";

	@Override
	public McpServerFeatures.SyncToolSpecification create(ScriptRunnerContext ctx) {
		return new McpServerFeatures.SyncToolSpecification(
				// Tool definition
				McpSchema.Tool.builder()
						.name(toolName)
						.description(
								"Retrieves a list of connection names. A connection name can be used to connect to a database. "
										+ "The name of a connection may be arbitrary and should not be relied on to "
										+ "accurately describe the database connection, including the username provided for the connection or the database version. "
										+ "Listing connections" + "can take a long time and you should wait for a response"
										+ McpUtils.MCP_FIXED_ARGS_PROMPT)
						.inputSchema(Schemas.getSchema(Schemas.SchemaName.LIST_CONNECTIONS_SCHEMA)).build(),
				// Tool call logic
				(exchange, arguments) -> {
					McpSchema.TextContent content;
					// This stays ALL when definition_type is not the exact, case-sensitive name of
					// a ConnectionType constant, because valueOf throws and the catch keeps the
					// default.
					ConnectionType connType = ConnectionType.ALL;
					try {
						// Extract arguments using the centralized arguments handler
						String name = McpUtils.optionalArgument(arguments, "name", "");
						String model = McpUtils.optionalArgument(arguments, "model", McpUtils.MODEL_DEFAULT_VALUE);
						String username = McpUtils.optionalArgument(arguments, "username", "");
						String details = McpUtils.optionalArgument(arguments, "show_details", "false");
						// parseBoolean gives true only for "true" in any letter case, so values
						// such as "yes" or "1" turn details off.
						boolean showDetails = Boolean.parseBoolean(details);
						String definitionType = McpUtils.optionalArgument(arguments, "definition_type", "ALL");
						try {
							connType = ConnectionType.valueOf(definitionType);
						} catch (IllegalArgumentException e) {
							// keep default value: ALL
						}

						String mcp_client = exchange.getClientInfo().name();
						// All three slots are always filled. An empty name or username uses
						// DEFAULT_FILTER, while the type filter is applied even for ALL.
						ConnectionFilter[] filters = new ConnectionFilter[3];
						filters[0] = name.isEmpty() ? ConnectionFilter.DEFAULT_FILTER
								: ConnectionFilter.NameFilter.of(name);
						filters[1] = ConnectionFilter.ConnectionTypeFilter.of(connType);
						filters[2] = username.isEmpty() ? ConnectionFilter.DEFAULT_FILTER
								: ConnectionFilter.UserFilter.of(username);

						List<ConnectionDetailsFactory.ConnectionDetails> connections = ConnectionUtils.listConnections(showDetails, filters);
						// Only null is checked here, not isClosed as in disconnect, so a closed
						// connection still reaches mcpLogs.
						if (ctx.getCurrentConnection() != null) {
							McpUtils.mcpLogs(ctx, toolName, model, mcp_client, McpUtils.McpCapabilities.TOOL,
									McpMessages.getString("LIST_CONNECTION_LOG_MESSAGE"));
						}
						// The strings are joined with "," and no space, so displays "a" and "b"
						// give "a,b", and an empty list gives an empty text.
						content = new McpSchema.TextContent(String
								.join(",", connections.stream().map(x -> x.getConnectionDisplay()).toList()));
					} catch (SQLException | AuditTableException e) {
						return new McpSchema.CallToolResult(
								Collections.singletonList(new McpSchema.TextContent(
										McpMessages.format("MCP_ERROR", e.getLocalizedMessage()))),
								true);
					}
					return new McpSchema.CallToolResult(Collections.singletonList(content), false);
				});
	}
}
