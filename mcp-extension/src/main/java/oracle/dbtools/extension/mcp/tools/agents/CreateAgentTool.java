/*
 * Registers a create_agent tool, shown only while the mcp/agents feature flag is on. A call reads
 * the agent name and JSON spec, then needs a current connection. It logs the request and passes
 * both values to QueryUtils.createAgent on that connection. Success gives a formatted
 * confirmation; any failure gives an error result.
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

public class CreateAgentTool implements Mcp.Feature {
	
	/**
	 * Also used as the tool name in the mcpLogs entry, so logs and registration match.
	 */
	final String toolName = "create_agent";
	final String toolTitle = "Create an Agent";
	/**
	 * Tool description sent to clients; the spec string is passed on to QueryUtils.createAgent as
	 * received.
	 */
	final String description =  """
			Creates a new AI agent based on an agent specification that conforms to the
			Oracle Open Agent Specification (Agent Spec) v26.1.0. Agent Spec is a
			framework‑agnostic JSON configuration language for defining the components,
			behavior, and capabilities of an agent or multi‑agent system, enabling the
			agent to be portable, reusable, and executable across compatible runtimes
			and frameworks. The tool validates the provided JSON spec against the
			Agent Spec schema and registers the defined agent for use in workflows,
			execution contexts, or API invocations.
			
			Arguments:
			  agent_name (String):
			    A unique identifier for the agent being created. This name is used to
			    reference the agent in subsequent calls, logs, and execution contexts.
			    Use a clear, descriptive format (e.g., kebab‑case or snake_case) to
			    ensure it is easily distinguishable.
			
			  agent_spec (String):
			    A JSON document representing the agent definition that follows the
			    Open Agent Specification schema. The specification describes
			    core agent metadata (name, description, id), inputs/outputs, system
			    prompts, LLM configuration, tool integrations, and any workflow or
			    behavior definitions. This document must be valid JSON and conform
			    to the Agent Spec requirements.
			
			Returns:
			  On success: a confirmation that the agent has been created, including
			  identifying information about the agent.
			  On error: a structured response indicating validation or registration
			  failures, including details about schema mismatches or required fields.
			
			The Oracle Open Agent Specification enables consistent definition and
			reuse of agents and agentic systems across different frameworks and
			runtimes by using a standardized, versioned schema.""";
	
	@Override
	public void configure(Mcp.Definition definition) {
		McpServer.SingleSessionSyncSpecification specification = definition.specification();
		McpSchema.Tool tool = McpSchema.Tool.builder()
				.name(toolName)
				.title(toolTitle)
				.description(description)
				.inputSchema(Schemas.getSchema(Schemas.SchemaName.CREATE_AGENT_SCHEMA))
				.build();

		specification.toolCall(tool, (exchange, args) -> {
			try {
				ScriptRunnerContext ctx = definition.find(ScriptRunnerContext.class).orElseGet(() -> new ScriptRunnerContext());
				// Arguments are read before the connection check, so a failure reading them
				// surfaces through the catch as MCP_ERROR rather than as AGENTS_NOT_CONNECTED.
				String agentName = McpUtils.requiredArgument(args.arguments(), "agent_name");
				String agentSpec = McpUtils.requiredArgument(args.arguments(), "agent_spec");
				String model = McpUtils.optionalArgument(args.arguments(), "model", McpUtils.MODEL_DEFAULT_VALUE);
				
				// A missing connection is returned directly as an error result with its own
				// message instead of being thrown, unlike the schema-information tool.
				if(ctx.getCurrentConnection() == null) {
					var errorContent = List.<McpSchema.Content>of(new McpSchema.TextContent(McpMessages.getString("AGENTS_NOT_CONNECTED")));
					return new McpSchema.CallToolResult(errorContent, true, null, null);
				}
				
				// Logged before the creation call, so an attempt is recorded even when creation
				// then fails.
				McpUtils.mcpLogs(ctx, toolName, model, exchange.getClientInfo().name(), McpUtils.McpCapabilities.TOOL, McpMessages.format("AGENT_LOG_CREATE", agentName) );
				QueryUtils.createAgent(ctx.getCurrentConnection(), agentName, agentSpec);
				// The confirmation names only the agent; nothing returned by createAgent is
				// included.
				return new McpSchema.CallToolResult(McpMessages.format("AGENT_CREATED", agentName), false);
			} catch (Exception e) {
				var errorContent = List.<McpSchema.Content>of(new McpSchema.TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage())));
				return new McpSchema.CallToolResult(errorContent, true, null, null);
			}
		});
	}
	
	@Override
	public boolean isEnabled() {
		// The same flag gates the create, delete and describe agent tools, so they switch on and
		// off together.
		return FeatureFlag.of("mcp", "agents").isEnabled();
	}

}
