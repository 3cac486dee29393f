/*
 * Registers five shell tools on a single script context, so a connection opened by the connect
 * tool is the one that run-sql, run-sqlcl and disconnect use.
 */
package oracle.dbtools.extension.mcp.feature;

import oracle.dbtools.extension.mcp.tools.ConnectTool;
import oracle.dbtools.extension.mcp.tools.DisconnectTool;
import oracle.dbtools.extension.mcp.tools.ListConnectionsTool;
import oracle.dbtools.extension.mcp.tools.RunSqlCLTool;
import oracle.dbtools.extension.mcp.tools.RunSqlTool;
import oracle.dbtools.mcp.api.Mcp;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Registers the shell's own tools (connect, disconnect, list-connections, run-sql, run-sqlcl) on
 * the context the container holds.
 */
public class SqlclMcpFeatures implements Mcp.Feature {
    @Override
    public void configure(Mcp.Definition definition) {
        // When the definition holds no context, a new one is made and is shared only by these five
        // tools.
        ScriptRunnerContext ctx = definition.find(ScriptRunnerContext.class).orElseGet(ScriptRunnerContext::new);
        definition.specification().tools(
                new ConnectTool().create(ctx),
                new DisconnectTool().create(ctx),
                new ListConnectionsTool().create(ctx),
                new RunSqlTool().create(ctx),
                new RunSqlCLTool().create(ctx));
    }
}
