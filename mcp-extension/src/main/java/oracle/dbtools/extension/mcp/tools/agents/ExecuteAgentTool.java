/*
 * Registers the execute_agent tool, which runs a named agent on the current connection and returns
 * its answer. On each call it reads the arguments, requires an open current connection, writes the
 * audit record and only then runs the agent. Every failure along this path, including a missing
 * argument or a failed audit, comes back as an error result instead of an exception.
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

/**
 * Registers the execute_agent tool, which runs an agent of the database on an input and returns
 * its answer; gated by the same agents feature flag as the other agent tools.
 */
public class ExecuteAgentTool implements Mcp.Feature {

	final String toolName = "execute_agent";
	final String toolTitle = "Execute Agent";
	final String toolDesc = "Run an Agent by Name on the given input and return its answer";

	@Override
	public void configure(Mcp.Definition definition) {
		McpServer.SingleSessionSyncSpecification specification = definition.specification();

		McpSchema.Tool tool = McpSchema.Tool.builder()
				.name(toolName)
				.title(toolTitle)
				.description(toolDesc)
				.inputSchema(Schemas.getSchema(Schemas.SchemaName.EXECUTE_AGENT_SCHEMA)).build();

		// The handler runs once for each call, with the client's exchange and the call's argument
		// map.
		specification.toolCall(tool, (exchange, args) -> {
			try {
				// The context is looked up on every call rather than when the tool is configured;
				// the fallback context has no connection, so it leads to the not-connected result
				// below.
				ScriptRunnerContext ctx = definition.find(ScriptRunnerContext.class).orElseGet(() -> new ScriptRunnerContext());

				// A missing or blank value throws ArgumentException, which the catch below turns
				// into an error result, so argument problems are reported before connection
				// problems.
				String agentName = McpUtils.requiredArgument(args.arguments(), "agent_name");
				String input = McpUtils.requiredArgument(args.arguments(), "input");
				String model = McpUtils.optionalArgument(args.arguments(), "model", McpUtils.MODEL_DEFAULT_VALUE);

				// true marks the result as an error; the last two fields are left null.
				if(ctx.getCurrentConnection() == null) {
					var errorContent = List.<McpSchema.Content>of(new McpSchema.TextContent(McpMessages.getString("AGENTS_NOT_CONNECTED")));
					return new McpSchema.CallToolResult(errorContent, true, null, null);
				}

				// The audit comes before the agent runs, so an AuditTableException from the log
				// table stops the call and the agent never runs.
				McpUtils.mcpLogs(ctx, toolName, model, exchange.getClientInfo().name(), McpUtils.McpCapabilities.TOOL, McpMessages.format("AGENT_LOG_EXECUTE", agentName));
				return new McpSchema.CallToolResult(QueryUtils.executeAgent(ctx.getCurrentConnection(), agentName, input), false);
			} catch (Exception e) {
				// Any exception becomes an error result carrying its localized message.
				var errorContent = List.<McpSchema.Content>of(new McpSchema.TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage())));
				return new McpSchema.CallToolResult(errorContent, true, null, null);
			}
		});
	}

	@Override
	public boolean isEnabled() {
		// Shares the mcp/agents flag with list_agents, so both tools are on together or off
		// together.
		return FeatureFlag.of("mcp", "agents").isEnabled();
	}
}
