/*
 * Registers a polling tool that reports on a background job started by an asynchronous tool call.
 * The handler takes the numeric toolRequestId, checks that the shared script-runner context has a
 * connection, and asks JobsHandler for the job's status. While the job is neither finished nor
 * failed, only the status text is returned; otherwise the job's stored result is returned. Every
 * failure, including a non-numeric id, becomes an error result rather than an exception.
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
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.mcp.api.Mcp;
import oracle.dbtools.mcp.background.JobsHandler;
import oracle.dbtools.raptor.backgroundTask.IRaptorTaskStatus;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/***
 * Implementation of the MCP Tool Feature for getting the status and result of an asynchronous tool call.
 */
public class DBToolsGetToolRequest implements Mcp.Feature {
	public static final String NAME = "dbtools-get-tool-request";
	public static final String DESCRIPTION = """
			Retrieves the current status and (if available) the final result of a previously submitted asynchronous tool call.
			Use this tool when another tool returns a `toolRequestId` instead of a final result (typically because the original request exceeded the synchronous/inline time limit). Call this tool with that `toolRequestId` to poll until the request completes.
			Possible outcomes:
			- RUNNING: The request is still in progress; no final result is available yet. Retry after a short delay.
			- FAILED: The request completed with an error; the response contains error details.
			- FINISHED: The request completed successfully; the response contains the final result payload produced by the original tool.
			Note: This tool requires a database connection.
			""";

    @Override
	public void configure(Mcp.Definition definition) {
		McpServer.SingleSessionSyncSpecification specification = definition.specification();
		
		final McpSchema.Tool tool = McpSchema.Tool.builder()
			.name(NAME)
			.description(DESCRIPTION)
			.inputSchema(Schemas.getSchema(Schemas.SchemaName.DBTOOLS_GET_TOOL_REQUEST_SCHEMA)).build();

		specification.tool(tool, 
    			(exchange, args) -> {
       			List<McpSchema.Content> contents = new ArrayList<McpSchema.Content>();

       			try {
                    // The context comes from the definition's registered services; when none is
                    // registered, a fresh context is created for this call.
                    final ScriptRunnerContext ctx = definition.find(ScriptRunnerContext.class).orElseGet(ScriptRunnerContext::new);
        			String model = McpUtils.optionalArgument(args, "model", McpUtils.MODEL_DEFAULT_VALUE);
                    // The id is checked for presence before the connection check but parsed only
                    // after it, so a malformed id without a connection reports NOT_CONNECTED.
                    final String toolRequestId = McpUtils.requiredArgument(args, "toolRequestId");
                    final String mcpClientName = exchange.getClientInfo().name();

                    if (ctx.getCurrentConnection() == null) {
	                    // This McpError is caught by the general catch below and returned as an
	                    // error result.
	                    throw new McpError(McpMessages.getString("NOT_CONNECTED"));    
                   }
     		        
                    // Use the MCP return format for the job output.
                    ctx.putProperty("sqlformat", McpUtils.MCP_RETURN_FORMAT);
                    
                    // A value such as abc throws NumberFormatException, which its own catch
                    // handles by prefixing the INVALID_JOB_ID message.
                    int jobId = Integer.parseInt(toolRequestId);
                    
                    // Call JobsHandler method.
                    JobsHandler handler = new JobsHandler();
                    McpUtils.mcpLogs(ctx, DBToolsGetToolRequest.NAME, model, mcpClientName, McpUtils.McpCapabilities.TOOL, McpMessages.format("JOB_STATUS_LOG_MESSAGE", jobId));
                    
                    IRaptorTaskStatus jobStatus = handler.getJobStatus(jobId);
                    
                    // Any status other than FINISHED or FAILED, such as RUNNING, yields just the
                    // status value, so the client polls again. Both terminal states return the job
                    // result, so a failed job's error text arrives in a non-error result.
                    if (!(IRaptorTaskStatus.FINISHED.equals(jobStatus) || IRaptorTaskStatus.FAILED.equals(jobStatus))) {
                        contents.add(new McpSchema.TextContent(jobStatus.value()));
                        
                    } else {
                        String jobResult = handler.getJobResult(jobId);
                    	contents.add(new McpSchema.TextContent(jobResult));
                    }
        	   } catch (NumberFormatException e) {
        			return new McpSchema.CallToolResult(Collections.singletonList(new McpSchema.TextContent(McpMessages.format("MCP_ERROR", McpMessages.getString("INVALID_JOB_ID") + " " + e.getLocalizedMessage()))), true);
        		} catch (Exception e) {
        			// Any other exception is reported through MCP_ERROR with isError set to true.
        			return new McpSchema.CallToolResult(Collections.singletonList(new McpSchema.TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage()))), true);
        		}
        	   
        	return new McpSchema.CallToolResult(contents, false);
        });	
	}
	
}
