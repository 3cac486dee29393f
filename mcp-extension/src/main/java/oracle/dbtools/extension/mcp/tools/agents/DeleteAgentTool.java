/*
 * Registers a delete_agent tool that removes a named agent through the current connection, shown
 * only while the mcp/agents feature flag is on. The call reads the name, requires a connection,
 * logs and then calls QueryUtils.deleteAgent. It reports success with a formatted message and
 * turns any failure into an error result.
 */
package oracle.dbtools.extension.mcp.tools.agents;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;

import oracle.dbtools.core.feature.flags.FeatureFlag;
import oracle.dbtools.extension.mcp.schemas.Schemas;
import oracle.dbtools.extension.mcp.utils.McpUtils;
import oracle.dbtools.extension.mcp.utils.QueryUtils;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.mcp.api.Mcp;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class DeleteAgentTool implements Mcp.Feature {
	
	final String toolName = "delete_agent";
	final String toolTitle = "Delete Agent";
	final String toolDesc = "Delete a given Agent by Name";
	
	@Override
	public void configure(Mcp.Definition definition) {
		McpServer.SingleSessionSyncSpecification specification = definition.specification();

		McpSchema.Tool tool = McpSchema.Tool.builder()
				.name(toolName)
				.title(toolTitle)
				.description(toolDesc)
				.inputSchema(Schemas.getSchema(Schemas.SchemaName.DELETE_AGENT_SCHEMA)).build();
		
		specification.toolCall(tool, (exchange, args) -> {
			try {
				ScriptRunnerContext ctx = definition.find(ScriptRunnerContext.class).orElseGet(() -> new ScriptRunnerContext());

				// Read before the connection check, so a problem with the name is reported through
				// the catch even when not connected.
				String agentName = McpUtils.requiredArgument(args.arguments(), "agent_name");
				String model = McpUtils.optionalArgument(args.arguments(), "model", McpUtils.MODEL_DEFAULT_VALUE);
				
				// Returned as an error result rather than thrown, so the client sees
				// AGENTS_NOT_CONNECTED instead of the generic MCP_ERROR wrapper.
				if(ctx.getCurrentConnection() == null) {
					var errorContent = List.<McpSchema.Content>of(new McpSchema.TextContent(McpMessages.getString("AGENTS_NOT_CONNECTED")));
					return new McpSchema.CallToolResult(errorContent, true, null, null);
				}
				
				// Logged before deletion, so failed attempts are also recorded.
				McpUtils.mcpLogs(ctx, toolName, model, exchange.getClientInfo().name(), McpUtils.McpCapabilities.TOOL,
						McpMessages.format("AGENT_LOG_DELETE", agentName));
				QueryUtils.deleteAgent(ctx.getCurrentConnection(), agentName);
				// Success depends only on deleteAgent returning normally; the message is built
				// from the requested name.
				return new McpSchema.CallToolResult(McpMessages.format("AGENT_DELETED", agentName), false);
			} catch (Exception e) {
				// Any exception, including one from deleteAgent, becomes an error result carrying
				// its localized message.
				var errorContent = List.<McpSchema.Content>of(new McpSchema.TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage())));
				return new McpSchema.CallToolResult(errorContent, true, null, null);
			}
		});
	}
	
	@Override
	public boolean isEnabled() {
		return FeatureFlag.of("mcp", "agents").isEnabled();
	}
}
