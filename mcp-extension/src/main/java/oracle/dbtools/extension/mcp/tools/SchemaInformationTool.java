/*
 * Registers an MCP tool that reports metadata about a database schema, read from the registered
 * ScriptRunnerContext and its current connection. QueryUtils supplies three query texts: basic
 * listing, full listing and optimized DDL. A null text means that query is unavailable, and if all
 * three are null the tool returns an empty result. In asynchronous mode the available queries are
 * joined into one script with bind variables and handed to a JobsHandler. Otherwise QueryUtils
 * runs each query directly, and each output becomes its own labelled text item.
 */
package oracle.dbtools.extension.mcp.tools;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.spec.McpError;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.extension.mcp.schemas.Schemas;
import oracle.dbtools.extension.mcp.utils.McpUtils;
import oracle.dbtools.extension.mcp.utils.QueryUtils;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.mcp.api.Mcp;
import oracle.dbtools.mcp.background.JobsHandler;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class SchemaInformationTool implements Mcp.Feature {
	public static final String NAME = "schema-information"; //$NON-NLS-1$
	/**
	 * Passed unchanged to the tool builder as the client-facing description, so the bracketed
	 * default placeholder is sent literally.
	 */
	public static final String DESCRIPTION = """
			This tool provides detailed insights about a specified schema by analyzing and enriching the metadata returned from the executed queries.
			 It supports synchronous and asynchronous execution types via the `executionType` argument.

			 The tool accepts the following arguments:
			 - `model`: The model associated with the schema (default: [MODEL_DEFAULT_VALUE]).
			 - `schema`: The schema to analyze (default: the currently connected schema).
			 - `level`: The level of detail for the schema information (default: BRIEF, options: BRIEF, DETAILED).
			 - `objects_list`: A comma-separated list of objects to include (default: all objects).
			 - `filter`: A filter to apply to the object names (default: '%').
			 - `executionType`: The execution type (default: SYNCHRONOUS, options: SYNCHRONOUS, ASYNCHRONOUS).

			 If `executionType` is SYNCHRONOUS, the tool blocks and waits for the result.
			 If `executionType` is ASYNCHRONOUS, the tool attempts to return quickly: if execution completes within ~2 seconds, it returns the final result in this response;
			 if it takes longer, it submits a background task and returns a `toolRequestId` instead of the final result.

			 Note: This tool requires a database connection.
			""";

	/**
	 * configure compares `level` case-sensitively against these names, so any value other than
	 * exactly "DETAILED" gives the brief output.
	 */
	private enum LEVEL {
		BRIEF, DETAILED
	};

	/**
	 * Doubles single quotes and writes line breaks as CHR() concatenations so a value
	 * can be embedded in a SQL string literal that stays on a single script line.
	 */
	private static String escapeLiteral(String value) {
		// For example O'Brien becomes O''Brien, and a value a, newline, b becomes a' || CHR(10) ||
		// 'b, which closes and reopens the surrounding quoted literal.
		return value == null ? null : value.replace("'", "''")
				.replace("\r", "' || CHR(13) || '")
				.replace("\n", "' || CHR(10) || '");
	}

	@Override
	public void configure(Mcp.Definition definition) {

		McpServer.SingleSessionSyncSpecification specification = definition.specification();

		McpSchema.Tool tool = McpSchema.Tool.builder()
				.name(NAME)
				.description(DESCRIPTION)
				.inputSchema(Schemas.getSchema(Schemas.SchemaName.SCHEMA_INFORMATION_SCHEMA))
				.build();

		specification.toolCall(tool, (exchange, args) -> {
			try {
				// Falls back to a new context when none is registered, leaving the connection
				// check below to decide whether the call can proceed.
				ScriptRunnerContext ctx = definition.find(ScriptRunnerContext.class).orElseGet(() -> new ScriptRunnerContext());

				// Checked before any argument is read, because the schema default below comes from
				// this connection; the thrown McpError ends up in the catch at the bottom.
				if (ctx.getCurrentConnection() == null){
					throw new McpError(McpMessages.getString("NOT_CONNECTED"));
				}

				String model = McpUtils.optionalArgument(args.arguments(), "model", McpUtils.MODEL_DEFAULT_VALUE);
				String schema = McpUtils.optionalArgument(args.arguments(), "schema", ctx.getCurrentConnection().getSchema());
				String level = McpUtils.optionalArgument(args.arguments(), "level", LEVEL.BRIEF.name());
				String objectsList = McpUtils.optionalArgument(args.arguments(), "objects_list", "");
				String filter = McpUtils.optionalArgument(args.arguments(), "filter", "%");
				String executionType = McpUtils.optionalArgument(args.arguments(), "executionType",Schemas.ToolsExecutionType.SYNCHRONOUS.toString());

				// These no-argument calls give the query texts; here they only decide which
				// sections are available, and in asynchronous mode they become the script itself.
				String schemaObjectsBasicQuery = QueryUtils.getSchemaObjectsBasic(ctx);
				String schemaObjectsQuery = QueryUtils.getSchemaObjectsFull(ctx);
				String optimizedDdlQuery = QueryUtils.getOptimizedDdl(ctx);

				if (schemaObjectsQuery == null && optimizedDdlQuery == null && schemaObjectsBasicQuery == null) {
					return McpSchema.CallToolResult.builder()
							.content(List.of())
							.isError(false)
							.build();
				}

				// Set on the context object itself before either branch, so both the background
				// script and the direct QueryUtils calls run with the MCP return format.
				ctx.putProperty("sqlformat", McpUtils.MCP_RETURN_FORMAT);
				// Compared ignoring case, so "asynchronous" also qualifies; any other value,
				// including an unknown one, takes the synchronous branch.
				if (Schemas.ToolsExecutionType.ASYNCHRONOUS.toString().equalsIgnoreCase(executionType)) {
					JobsHandler handler = new JobsHandler();
					McpUtils.mcpLogs(ctx, NAME, model, exchange.getClientInfo().name(), McpUtils.McpCapabilities.TOOL,
							McpMessages.format("SCHEMA_METADATA_LOG_MESSAGE", ctx.getCurrentConnection().getSchema()));
					// Script-level bind variables referenced by the queries; each definition and
					// assignment ends with a newline so it stays a separate script command.
					String defineVariables = "VAR schema VARCHAR2(50);\n " +
							"VAR sub_object_list_regex VARCHAR2(1000);\n " +
							"VAR objects_list VARCHAR2(1000);\n ";
					// Values go through escapeLiteral so a quote or line break in schema, filter
					// or objects_list cannot end the literal early.
					String bindVariables = "EXEC :schema := '"+escapeLiteral(schema)+ "';\n "+
							"EXEC :sub_object_list_regex := '"+escapeLiteral(filter)+ "';\n "+
							"EXEC :objects_list := '" +escapeLiteral(objectsList)+ "';\n ";
					// Every available query is appended with its own terminator, so unlike the
					// synchronous branch the full listing runs whatever the level is.
					String result = handler.submit(
							new JobsHandler.Task(ctx,
									 defineVariables + bindVariables + (schemaObjectsBasicQuery != null ? schemaObjectsBasicQuery+";\n" : "") + (schemaObjectsQuery != null ? schemaObjectsQuery+";\n" : "") + (optimizedDdlQuery != null ? optimizedDdlQuery+";\n" : ""))
							,
							JobsHandler.defaultLongPollingDuration());
					// Returns whatever submit produced, which per the description is either the
					// final output or a request id to poll later.
					return new McpSchema.CallToolResult(List.of(new McpSchema.TextContent(result)), false, null, null);
				} else {
					McpUtils.mcpLogs(ctx, NAME, model, exchange.getClientInfo().name(), McpUtils.McpCapabilities.TOOL,
							McpMessages.format("SCHEMA_METADATA_LOG_MESSAGE", ctx.getCurrentConnection().getSchema()));
					List<McpSchema.Content> metadata = new ArrayList<>();
					// The basic listing is always the first content item, even in brief mode.
					String basicSchemaObjects = QueryUtils.getSchemaObjectsBasic(ctx,schema,objectsList,filter);
					metadata.add(new McpSchema.TextContent("Basic Schema Objects Listing:\n" + basicSchemaObjects));

					if (optimizedDdlQuery != null) {
						String optimizedDdlResult = QueryUtils.getOptimizedDdl(ctx,schema,objectsList,filter);
						// A null DDL result is dropped rather than added as an empty section.
						if(null != optimizedDdlResult) {
							metadata.add(new McpSchema.TextContent("Optimized Table DDL Outline:\n" + optimizedDdlResult));
						}
					}

					// Both conditions are needed: an exact "DETAILED" level and an available
					// full-listing query.
					if (LEVEL.DETAILED.name().equals(level) && schemaObjectsQuery != null) {
						String schemaObjectsResult = QueryUtils.getSchemaObjectsFull(ctx,schema,objectsList,filter);
						metadata.add(new McpSchema.TextContent("Detailed Schema Objects Overview:\n" + schemaObjectsResult));
					}
					return new McpSchema.CallToolResult(metadata, false, null, null);
				}
			} catch (Exception e) {
				// Any failure, including the not-connected McpError, becomes an error result
				// carrying only the localized message.
				return new McpSchema.CallToolResult(Collections.singletonList(new McpSchema.TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage()))), true, null, null);
			}
		});
	}
}
