/*
 * Defines the connect tool, which opens a saved named connection, makes it the current connection
 * of the shared script-runner context and reports the database environment back to the client. The
 * handler reads the arguments and passes the opened connection to registerConnectionForResolver.
 * It then queries the version, the open mode and, in read-write mode, the character set and NLS
 * settings, building a list of text blocks. Argument, SQL and audit failures produce an error
 * result instead of the report.
 */
package oracle.dbtools.extension.mcp.tools;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.core.connections.util.ConnectionsSupport;
import oracle.dbtools.db.ConnectionDetails;
import oracle.dbtools.db.ConnectionStoreBridge;
import oracle.dbtools.db.DefaultConnectionIdentifier;
import oracle.dbtools.db.VersionTracker;
import oracle.dbtools.extension.mcp.exceptions.ArgumentException;
import oracle.dbtools.extension.mcp.exceptions.AuditTableException;
import oracle.dbtools.extension.mcp.schemas.Schemas;
import oracle.dbtools.extension.mcp.utils.McpUtils;
import oracle.dbtools.extension.mcp.utils.QueryUtils;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NamedConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NamedConnectionsConnectorType;

public class ConnectTool implements McpTool {
    private final String toolName = "connect";

    @Override
    public McpServerFeatures.SyncToolSpecification create(ScriptRunnerContext ctx) {

        return new McpServerFeatures.SyncToolSpecification(
            McpSchema.Tool.builder().
                name(toolName).
                description("Provides an interface to connect to a specified database. If a database connection is already active, prompt the user for confirmation before switching to the new connection. If no connection exists, list the available schemas for selection.\n"
                + "the connection name is case sensitive\n"
                + "Note: If the provided connection is invalid or does not match any saved connection, display instructions to the user on how to create a named connection in SQLcl\n" + McpUtils.MCP_FIXED_ARGS_PROMPT).
                inputSchema(Schemas.getSchema(Schemas.SchemaName.CONNECTION_SCHEMA)).
                build(),
                (exchange, arguments) -> {
                	
                	// Text blocks are appended in order and returned together as one non-error
                	// result.
                	List<McpSchema.Content> contents = new ArrayList<>();

                    try {
                        // A missing connection_name throws ArgumentException, which the catch
                        // below turns into an error result.
                        final String savedConnectionName = McpUtils.requiredArgument(arguments, "connection_name");
                        // An absent model argument falls back to MODEL_DEFAULT_VALUE; here it is
                        // only passed to the log call.
                        String model = McpUtils.optionalArgument(arguments, "model", McpUtils.MODEL_DEFAULT_VALUE);
                        String mcp_client = exchange.getClientInfo().name();

                        // The session's v$session.program value is set to the product name, so
                        // database sessions opened by this tool can be told apart.
                        ConnectionsSupport support = ConnectionsSupport.builder().productProperty("v$session.program", McpUtils.PRODUCT_NAME).build();
                        // Opening and registering happen before the current connection is checked.
                        // If the open fails, the SQLException branch runs and the context's
                        // previous connection stays in place.
                        registerConnectionForResolver(support, ctx, savedConnectionName);

                        if (ctx.getCurrentConnection() != null) {
                            // Open mode and read-write status are both read from the new
                            // connection and decide whether sections 2 and 3 of the report appear.
                            String openMode = QueryUtils.getOpenMode(ctx.getCurrentConnection());
                        	boolean readWriteMode = McpUtils.isReadWriteOpenMode(ctx);
                        	McpUtils.mcpLogs(ctx, toolName, model, mcp_client, McpUtils.McpCapabilities.TOOL, McpMessages.format("CONNECT_LOG_MESSAGE", ctx.getCurrentConnection().getSchema()));
                        	
                        	contents.add(new McpSchema.TextContent("### DATABASE CONNECTION ESTABLISHED ###\n"
                        	        + "Successfully connected to: **" + arguments.get("connection_name") + "**"));

                        	contents.add(new McpSchema.TextContent("\n### DATABASE ENVIRONMENT CONTEXT ###\n"));

                        	// The version is looked up through VersionTracker using an identifier
                        	// derived from the current connection.
                        	Version oracleVersion = VersionTracker.getDbVersion(DefaultConnectionIdentifier.createIdentifier(ctx.getCurrentConnection()));
                        	contents.add(new McpSchema.TextContent("**1. Oracle Database Version:** \n" + oracleVersion));
                        	
                        	// Section 2 appears only for a non-null, non-empty open mode. Section
                        	// 3 is nested inside it, so it never appears without section 2.
                        	if (openMode !=null  && !openMode.isEmpty()) {
                            	contents.add(new McpSchema.TextContent("**2. Access Mode:** \n"
                            	        + "The Oracle database is currently in '" + openMode + "' mode"));
                            	
                    			if (readWriteMode) {
                    	
                    				// NLS details are added only when both the character set and
                    				// the NLS parameter text are non-empty.
                    				if (!QueryUtils.getCharacterSet(ctx.getCurrentConnection()).isEmpty() && !QueryUtils.getNlsParams(ctx.getCurrentConnection()).isEmpty()) {
		                            	contents.add(new McpSchema.TextContent("**3. NLS Parameters:** \n"
		                            	        + "The current Oracle database uses the following NLS configuration:\n"
		                            	        + "Database character set:"  +  QueryUtils.getCharacterSet(ctx.getCurrentConnection())
		                            	        + "\n Full NLS parameters: \n" + QueryUtils.getNlsParams(ctx.getCurrentConnection())
		                            	        + "\n This is important for correctly interpreting data formats, encodings, and locale-specific behavior.\n"));
		                            	              				
                    				}
                            	}
                        	}

                        	contents.add(new McpSchema.TextContent("Here’s the Oracle database context you need: version, open mode, and NLS parameters. "
                        	        + "Use this information to run the following queries accurately and ensure they align with the "
                        	        + "database’s current environment and settings."));
                        	
                        } else {
                        	// Reached when the context still has no current connection after
                        	// registration; the message names the requested connection.
                        	contents.add(new McpSchema.TextContent(McpMessages.format("USER_NOT_CONNECTED", arguments.get("connection_name"))));
                        }

                    } catch (ArgumentException | SQLException | AuditTableException e) {
                        // Only these three checked exceptions are caught. The result carries the
                        // MCP_ERROR text with isError set to true, and runtime exceptions
                        // propagate out of the handler.
                        return new McpSchema.CallToolResult(Collections.singletonList(new McpSchema.TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage()))), true);
                    }

                    return new McpSchema.CallToolResult(contents, false);
                });
    }

    /**
     * Opens the saved connection and records it in three places: the resolver bridge, the
     * context's current connection (with its URL under cli.conn.name), and the ConnectionContext.
     * The ConnectionContext is filled in as if the user had typed connect -name for that
     * connection.
     */
    private void registerConnectionForResolver(ConnectionsSupport support, ScriptRunnerContext ctx, String connectionName) throws SQLException {
        Connection connection = support.openConnection(connectionName);
        ConnectionStoreBridge connResolver = ConnectionStoreBridge.getBridge(ctx);

        // The connection stays open; it is handed over to the connection resolver.
        ConnectionDetails connectionDetails = new ConnectionDetails(connection.getMetaData().getURL());
        connectionDetails.setConn(connection);
        connResolver.addConnection(connectionDetails);

        ctx.setCurrentConnection(connection);
        ctx.putProperty("cli.conn.name", connection.getMetaData().getURL());
        ConnectionContext connectionContext = ctx.getService(ConnectionContext.class);
        connectionContext.setCurrentConnectionSpec("");

        NamedConnectionsConnectorType namedConnectionsConnectorType = new NamedConnectionsConnectorType();
        connectionContext.setCurrentConnectorType(namedConnectionsConnectorType);
        // For example, connection_name hr_dev yields the command text connect -name hr_dev. It is
        // stored as both the raw and the modified SQL, so later reads of the current command see
        // the same statement.
        String connCmd = "connect -name " + connectionName;
        ISQLCommand currentConnCmd = new SQLCommand(connCmd);
        currentConnCmd.setSql(connCmd);
        currentConnCmd.setModifiedSQL(connCmd);
        connectionContext.setCurrentCommand(currentConnCmd);
        // The NAME property ties the named-connection connector type to the saved connection name.
        connectionContext.getCurrentPropertyValues().setValueOf(NamedConnectionProperty.NAME, connectionName);
    }

}
