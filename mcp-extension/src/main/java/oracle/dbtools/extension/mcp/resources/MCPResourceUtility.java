/*
 * Describes bundled plain-text files as MCP resources and registers them with a server's
 * single-session specification. Each description joins a fixed classpath folder with a file name.
 * configResource reads the file once through loadResourceFile, builds the resource metadata and
 * installs a read handler that returns the preloaded text. The feature classes therefore only pass
 * in one of the two shared descriptions.
 */
package oracle.dbtools.extension.mcp.resources;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import oracle.dbtools.extension.mcp.feature.SqlclMcpFeatures;
import oracle.dbtools.mcp.api.Mcp;

public class MCPResourceUtility {

	private static final String RESOURCE_LOCATION = "oracle/dbtools/mcp/";

	public static class MCPResourceDescription {
		String name;
		String title;
		String fileLocation;
		String fileName;
		String description;
		/**
		 * The folder is always RESOURCE_LOCATION, so DGAI_FixedView.txt resolves to
		 * oracle/dbtools/mcp/DGAI_FixedView.txt, a class-loader path with no leading slash.
		 */
		MCPResourceDescription(String name, String title, String fileName, String description) {
			this.name = name;
			this.title = title;
			this.fileLocation = RESOURCE_LOCATION;
			this.fileName = fileName;
			this.description = description;
		}
		String getFullPath() {
			return fileLocation + fileName;
		}
		String getURI() {
			return "file://" + getFullPath();
		}
	}
	
	
	public static final MCPResourceDescription dgaiFixedViewResourceDescription = new MCPResourceDescription("DGAI Fixed View", "DGAI Fixed View", "DGAI_FixedView.txt" , "This resource is required to answer any questions related to Oracle Data Guard and Oracle Active Data Guard for which data from fixed views must be fetch.");
	public static final MCPResourceDescription dgaiCommandResourceDescription = new MCPResourceDescription("DGAI DG Command", "DGAI DG Command", "DGAI_DGCommand.txt", "This resource is required to answer questions regarding Oracle Data Guard and Oracle Active Data Guard related to monitoring, diagnosing, and remediating warnings or errors in a Data Guard configuration. This resource is also required to manage a Data Guard configuration");
	
	

	
	static void configResource(Mcp.Definition definition, MCPResourceUtility.MCPResourceDescription resourceDescription) {
		
		// get resource content
		String resourceContent = loadResourceFile(resourceDescription.getFullPath());
		
		// configure resource
		McpServer.SingleSessionSyncSpecification specification = definition.specification();
		// The full classpath path doubles as the resource URI. The size is the character count of
		// the decoded string, which equals the byte count only for ASCII text.
		McpSchema.Resource resource = new McpSchema.Resource(resourceDescription.getFullPath(), resourceDescription.name, resourceDescription.title, resourceDescription.description, "text/plain", (long) resourceContent.length(),null, null);
		
		McpServerFeatures.SyncResourceSpecification syncResourceSpec = new McpServerFeatures.SyncResourceSpecification(
                resource,
                (exchange, request) -> {
                    // The handler ignores the request and returns the text captured at
                    // configuration time, so later changes to the file are not seen until the
                    // feature is configured again.
                    return new McpSchema.ReadResourceResult(List.of(new McpSchema.TextResourceContents(resourceDescription.getFullPath(), "text/plain",resourceContent)));
                });

        specification.resources(List.of(syncResourceSpec));
	}
	
	public static String loadResourceFile(String fileName) {
        // A missing file or a read error surfaces as an unchecked RuntimeException, which aborts
        // configuration of the calling feature.
        try (InputStream in = SqlclMcpFeatures.class.getClassLoader().getResourceAsStream(fileName)) {
            if (in == null) {
                throw new IOException("Resource not found: " + fileName);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Error reading resource: " + fileName, e);
        }
    }
	
}
