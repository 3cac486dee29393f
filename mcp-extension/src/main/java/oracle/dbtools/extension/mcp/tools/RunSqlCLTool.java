/*
 * Builds the MCP tool "run-sqlcl", which runs one SQLcl command against the shared
 * ScriptRunnerContext and returns the output as text. The command argument is required. An audit
 * entry is written, with passwords removed, only when the context has an open connection. The
 * handler sets the context's output format and then runs the command either through a JobsHandler
 * long poll or directly through SqlClCommandsRunner. Checked audit and SQL failures and any
 * RuntimeException become an error result.
 */
package oracle.dbtools.extension.mcp.tools;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.extension.mcp.exceptions.AuditTableException;
import oracle.dbtools.extension.mcp.schemas.Schemas;
import oracle.dbtools.extension.mcp.utils.McpUtils;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.mcp.background.JobsHandler;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.runner.SqlClCommandsRunner;

/**
 * Tool for executing SQLcl commands.
 *
 */
public class RunSqlCLTool implements McpTool {
	/**
	 * Used both as the MCP tool name and as the tool label passed to mcpLogs.
	 */
	private final String toolName = "run-sqlcl";

	@Override
	public McpServerFeatures.SyncToolSpecification create(ScriptRunnerContext ctx) {
		return new McpServerFeatures.SyncToolSpecification(
				// Tool definition
				McpSchema.Tool.builder()
						.name(toolName)
						.description("This tool executes SQLcl commands in the SQLcl CLI. "
								+ "If the given command requires a database connection, it prompts the user to connect using the connect tool.\n"
										+ "It supports synchronous and asynchronous execution types via the `executionType` argument. If it’s synchronous, the tool blocks and waits for the result.\n"
										+ "If it’s asynchronous, the tool attempts to return quickly: if execution completes within ~2 seconds, it returns the final result in this response;\n"
										+ "if it takes longer, it submits a background task and returns a `toolRequestId` instead of the final result.\n"
								+ McpUtils.MCP_FIXED_ARGS_PROMPT
								+ "\n."
								+ McpUtils.MCP_MESSAGE_NOTE)
						.inputSchema(Schemas.getSchema(Schemas.SchemaName.RUN_SQL_CL_SCHEMA)).build(),
				// Tool call logic
				(exchange, arguments) -> {
					try {
						List<McpSchema.Content> contents = new ArrayList<>();

						// Extract parameters using centralized argument handler
						String sqlclCommand = McpUtils.requiredArgument(arguments, "sqlcl");
						String model = McpUtils.optionalArgument(arguments, "model",
								McpUtils.MODEL_DEFAULT_VALUE);
						// The comparison below ignores case. Only the ASYNCHRONOUS name selects
						// the background path, and any other value, including an unknown one, runs
						// synchronously.
						String executionType = McpUtils.optionalArgument(arguments, "executionType",
								Schemas.ToolsExecutionType.SYNCHRONOUS.toString());
						String mcp_client = exchange.getClientInfo().name();
						// Without an open connection the command still runs but nothing is logged,
						// which lets commands that need no database work before connecting.
						if (ctx.getCurrentConnection() != null && !ctx.getCurrentConnection().isClosed()) {
							McpUtils.mcpLogs(ctx, toolName, model, mcp_client, McpUtils.McpCapabilities.TOOL,
									SqlRecognizer.reductPwd(sqlclCommand));
						}
						// Execute command using SqlClCommandsRunner
						ctx.putProperty("sqlformat", McpUtils.MCP_RETURN_FORMAT);
						if (Schemas.ToolsExecutionType.ASYNCHRONOUS.toString().equalsIgnoreCase(executionType)) {// asynchronous
							// A new handler is created on each call and is given the shared
							// context inside the task.
							JobsHandler handler = new JobsHandler();
							// wait for 2s if is too long return an ID otherwise return result.
							String result = handler.submit(new JobsHandler.Task(ctx, sqlclCommand),
									JobsHandler.defaultLongPollingDuration());
							contents.add(new McpSchema.TextContent(result));
						} else { // synchronous
							// The runner is built on every call from the context's current
							// connection, which may be null when no session is open.
							SqlClCommandsRunner sqlcl = SqlClCommandsRunner.builder().context(ctx)
									.connection(ctx.getCurrentConnection()).build();
							contents.add(new McpSchema.TextContent(sqlcl.run(sqlclCommand)));
						}

						return new McpSchema.CallToolResult(contents, false);
					} catch (SQLException | AuditTableException | RuntimeException e) {
						return new McpSchema.CallToolResult(
								Collections.singletonList(
										new McpSchema.TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage()))),
								true);
					}
				});
	}
}
