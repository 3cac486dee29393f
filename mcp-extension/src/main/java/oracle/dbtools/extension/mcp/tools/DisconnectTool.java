/*
 * Builds the MCP tool "disconnect", whose handler closes the connection held by the given
 * ScriptRunnerContext and then clears it from that context. The lambda captures ctx, so every call
 * reads and changes the same session state that the other tools use. The handler reads the model
 * name (with a default) and the client name, and rejects either one if it is empty. It writes the
 * audit log while the connection is still open, then closes it. Caught failures become an error
 * result instead of leaving the handler.
 */
package oracle.dbtools.extension.mcp.tools;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.extension.mcp.exceptions.ArgumentException;
import oracle.dbtools.extension.mcp.exceptions.AuditTableException;
import oracle.dbtools.extension.mcp.schemas.Schemas;
import oracle.dbtools.extension.mcp.utils.McpUtils;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Tool for disconnecting from the database.
 *
 */
public class DisconnectTool implements McpTool {

	/**
	 * Used both as the MCP tool name and as the tool label that mcpLogs records.
	 */
	private final String toolName = "disconnect";

	@Override
	public McpServerFeatures.SyncToolSpecification create(ScriptRunnerContext ctx) {
		return new McpServerFeatures.SyncToolSpecification(
				// Tool definition
				McpSchema.Tool.builder()
						.name(toolName)
						.description(
								"This tool performs a disconnection from the current session in an Oracle database. "
										+ "If a user is connected, it logs out cleanly and returns to the SQL prompt without an active database connection."
										+ McpUtils.MCP_FIXED_ARGS_PROMPT)
						.inputSchema(Schemas.getSchema(Schemas.SchemaName.DISCONNECT_SCHEMA)).build(),
				// Tool call logic
				(exchange, arguments) -> {
					List<McpSchema.Content> contents = new ArrayList<>();
					try {
						// Initialize common variables using centralized helper methods
						String model = McpUtils.optionalArgument(arguments, "model",
								McpUtils.MODEL_DEFAULT_VALUE);
						// The client name comes from the MCP client's handshake information, not
						// from the tool arguments.
						String mcp_client = exchange.getClientInfo().name();

						// Validate required parameters
						if (model.isEmpty()) {
							// The catch below takes ArgumentException, so an empty model returns
							// an error result rather than an exception.
							throw new ArgumentException(McpMessages.getString("MODEL_NAME_REQUIRED"));
						}
						if (mcp_client.isEmpty()) {
							throw new ArgumentException(McpMessages.getString("CLIENT_NAME_REQUORED"));
						}

						// A connection that is present but already closed takes the else branch
						// and is reported as no active database.
						if (ctx.getCurrentConnection() != null && !ctx.getCurrentConnection().isClosed()) {
							// The log runs before close() because it reads the schema from the
							// open connection. If it throws AuditTableException, the connection
							// stays open and an error result is returned.
							McpUtils.mcpLogs(ctx, toolName, model, mcp_client, McpUtils.McpCapabilities.TOOL,
									McpMessages.format("DISCONNECT_LOG_MESSAGE", ctx.getCurrentConnection().getSchema()));
							ctx.getCurrentConnection().close();
							// Nulling the context's connection lets later calls, such as run-sql's
							// null check, see that no session exists.
							ctx.setCurrentConnection(null);
							contents.add(new McpSchema.TextContent(McpMessages.getString("DISCONNECTED_SUCCESSFULLY")));
						} else {
							contents.add(new McpSchema.TextContent(McpMessages.getString("NO_ACTIVE_DB")));
						}
					} catch (SQLException | ArgumentException | AuditTableException e) {
						return new McpSchema.CallToolResult(
								Collections.singletonList(
										new McpSchema.TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage()))),
								true);
					}
					return new McpSchema.CallToolResult(contents, false);
				});
	}
}
