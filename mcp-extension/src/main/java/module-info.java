/***
 * The MCP extension for SQLcl
 */
open module oracle.dbtools.extension.mcp {
    // The module is declared open, so every package, exported or not, is available for deep
    // reflection at run time. Only the packages exported below can be referenced at compile time
    // by other modules.
    requires java.sql;
    requires io.modelcontextprotocol.sdk.mcp.core;
    requires io.modelcontextprotocol.sdk.mcp.json;
    requires io.modelcontextprotocol.sdk.mcp.json.jackson2;
    requires reactor.core;
    requires org.reactivestreams;
    requires oracle.dbtools.common;
    requires oracle.dbtools.common.core;
    requires oracle.dbtools.common.oci;
    requires org.apache.commons.io;
    requires com.oracle.database.jdbc;
    requires oracle.dbtools.common.arbori;
    requires com.fasterxml.jackson.core;
    requires com.fasterxml.jackson.databind;
    requires org.slf4j;

    
    exports oracle.dbtools.mcp.api;
    exports oracle.dbtools.mcp.container;
    exports oracle.dbtools.mcp.transport;
    
    // This clause lets code in this module look up Mcp.Feature implementations with ServiceLoader,
    // including the ones it provides itself.
    uses oracle.dbtools.mcp.api.Mcp.Feature;
    
    // Each listed class is registered as an Mcp.Feature provider. ServiceLoader instantiates it,
    // so each class needs a public no-argument constructor or a public static provider method. A
    // new feature class is found only if it is added to this list.
    provides oracle.dbtools.mcp.api.Mcp.Feature with
        oracle.dbtools.extension.mcp.feature.SqlclMcpFeatures, 
        oracle.dbtools.extension.mcp.prompts.DevelopOrdsRestApiPrompt,
        oracle.dbtools.extension.mcp.tools.SchemaInformationTool,
        oracle.dbtools.extension.mcp.tools.DBToolsGetToolRequest,
        oracle.dbtools.extension.mcp.resources.DGAICommandResource,
        oracle.dbtools.extension.mcp.resources.DGAIFixedViewResource,
        oracle.dbtools.extension.mcp.tools.agents.ListAgentsTool,
        oracle.dbtools.extension.mcp.tools.agents.CreateAgentTool,
        oracle.dbtools.extension.mcp.tools.agents.ExecuteAgentTool,
        oracle.dbtools.extension.mcp.tools.agents.DescribeAgentTool,
        oracle.dbtools.extension.mcp.tools.agents.DeleteAgentTool;
}
