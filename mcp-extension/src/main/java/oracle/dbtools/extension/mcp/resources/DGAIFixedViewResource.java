/*
 * Registers the bundled DGAI_FixedView.txt classpath file as a plain-text MCP resource, delegating
 * loading and registration to MCPResourceUtility.
 */
package oracle.dbtools.extension.mcp.resources;

import oracle.dbtools.mcp.api.Mcp;

/***
 * Implemetation of the MCP Resource Feature
 */
public class DGAIFixedViewResource implements Mcp.Feature {
	@Override
	public void configure(Mcp.Definition definition) {
		MCPResourceUtility.configResource(definition, MCPResourceUtility.dgaiFixedViewResourceDescription);		
	}
}
