package oracle.dbtools.extension.mcp.tools;

import io.modelcontextprotocol.server.McpServerFeatures;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/** A tool that works in the given shell context. */
public interface McpTool {
    McpServerFeatures.SyncToolSpecification create(ScriptRunnerContext ctx);
}
