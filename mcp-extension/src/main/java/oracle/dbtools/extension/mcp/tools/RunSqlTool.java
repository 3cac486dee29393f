package oracle.dbtools.extension.mcp.tools;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.extension.mcp.exceptions.AuditTableException;
import oracle.dbtools.extension.mcp.exceptions.UnAuthorizedActionException;
import oracle.dbtools.extension.mcp.schemas.Schemas;
import oracle.dbtools.extension.mcp.utils.McpUtils;
import oracle.dbtools.extension.mcp.utils.QueryUtils;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.mcp.background.JobsHandler;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.plsql.ParsedSql;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.runner.SqlClCommandsRunner;

public class RunSqlTool implements McpTool {

	private static final String TOOL_NAME = "run-sql";

	/**
	 * Implements the run-sql tool that executes SQL queries in an Oracle database.
	 *
	 * @param ctx The ScriptRunnerContext to use for this tool
	 * @return SyncToolSpecification for the run-sql tool
	 */

	@Override
	public McpServerFeatures.SyncToolSpecification create(ScriptRunnerContext ctx) {
		return new McpServerFeatures.SyncToolSpecification(
				// Tool definition
				McpSchema.Tool.builder().name(TOOL_NAME).description(
						"This tool executes SQL queries in an Oracle database. If no active connection exists, it prompts the user to connect using the connect tool.\n"
							+ "It supports synchronous and asynchronous execution types via the `executionType` argument. If it\u2019s synchronous, the tool blocks and waits for the result.\n"
							+ "If it\u2019s asynchronous, the tool attempts to return quickly: if execution completes within ~2 seconds, it returns the final result in this response;\n"
							+ "if it takes longer, it submits a background task and returns a `toolRequestId` instead of the final result.\n"
						+ McpUtils.MCP_FIXED_ARGS_PROMPT
						+ " Returns:\n        CSV-formatted results.\n")
						.inputSchema(Schemas.getSchema(Schemas.SchemaName.RUN_SQL_SCHEMA)).build(),
				// Tool call logic
				(exchange, arguments) -> {
					List<McpSchema.Content> contents = new ArrayList<>();
					try {
						String model = McpUtils.optionalArgument(arguments, "model",
								McpUtils.MODEL_DEFAULT_VALUE);
						String mcp_client = exchange.getClientInfo().name();
						boolean isReadWriteOpenMode = McpUtils.isReadWriteOpenMode(ctx);

						if (ctx.getCurrentConnection() == null) {
							contents.add(new McpSchema.TextContent(McpMessages.getString("CONNECTION_NOT_ESTABLISHED")));
							return McpSchema.CallToolResult.builder().isError(true).content(contents).build();
						}

						// The audit log table keeps a history of the actions performed through this tool.
						// It is only used when the database is open read-write; it is created here if needed
						// before the statement is logged and run.
						if (isReadWriteOpenMode) {
							try {
								QueryUtils.createDbtoolsMcpLogTable(ctx.getCurrentConnection());
							} catch (AuditTableException | SQLException e) {
								contents.add(new McpSchema.TextContent(e.getLocalizedMessage()));
							}
						}

						String sql = McpUtils.requiredArgument(arguments, "sql");
						String executionType = McpUtils.optionalArgument(arguments, "executionType",
								Schemas.ToolsExecutionType.SYNCHRONOUS.toString());
						String injectedComment = "/* LLM in use is " + McpUtils.sanitizeSqlComments(model) + " */";
						String sanitizedQuery = McpUtils.injectAfterFirstWord(sql, injectedComment);
						String logMessage = SqlRecognizer.reductPwd(sanitizedQuery);
						// statements that reference DBTOOLS$MCP_LOG are only allowed when they are selects
						if (sanitizedQuery.toUpperCase().contains("DBTOOLS$MCP_LOG")) {
							Parsed parsed = new ParsedSql(sanitizedQuery);
							ParseNode root = parsed.getRoot();
							if (!root.contains("select")) {
								throw new UnAuthorizedActionException(McpMessages.format("ONLY_SELECT_ALLOWED", "DBTOOLS$MCP_LOG"));
							}
						}

						if (isReadWriteOpenMode) {
							// Insert into logs table on Oracle Database
							QueryUtils.insertIntoDbtoolsMcpLog(ctx.getCurrentConnection(), mcp_client, model, 
									McpUtils.McpCapabilities.TOOL, TOOL_NAME, logMessage);
						}
						// Append to the MCP log file
						McpUtils.appendMcpLogFile(TOOL_NAME, model, mcp_client, logMessage);

						ctx.putProperty("sqlformat", McpUtils.MCP_RETURN_FORMAT);
						if (Schemas.ToolsExecutionType.ASYNCHRONOUS.toString().equalsIgnoreCase(executionType)) { // asynchronous
							JobsHandler jobHandler = new JobsHandler();
							// wait for 2s if is too long return an ID otherwise return result.
							String result = jobHandler.submit(new JobsHandler.Task(ctx, sanitizedQuery),
									JobsHandler.defaultLongPollingDuration());
							contents.add(new McpSchema.TextContent(result));
						} else { // synchronous
							SqlClCommandsRunner sqlcl = SqlClCommandsRunner.builder().context(ctx)
									.connection(ctx.getCurrentConnection()).build();
							contents.add(new McpSchema.TextContent(sqlcl.run(sanitizedQuery)));
						}

					} catch (SQLException | RuntimeException e) {
						return new McpSchema.CallToolResult(
								Collections.singletonList(
										new McpSchema.TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage()))),
								true);
					}
					return new McpSchema.CallToolResult(contents, false);
				});
	}
}
