package oracle.dbtools.mcp.container;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.spec.McpServerTransportProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import oracle.dbtools.mcp.api.Mcp;
import oracle.dbtools.mcp.transport.StdioTransport;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Builds the MCP server: holds the objects the features find (the shell's context), lets every
 * enabled {@link Mcp.Feature} found through ServiceLoader configure the server, and builds it.
 */
public class McpContainer implements Mcp.Definition {
    public static final String SERVER_NAME = "sqlshell-mcp";
    public static final String SERVER_VERSION = "1.0";

    private final McpServer.SingleSessionSyncSpecification specification;
    private final Map<Class<?>, Object> objects = new HashMap<>();

    public McpContainer(McpServerTransportProvider transport) {
        this.specification = McpServer.sync(transport);
        specification.serverInfo(SERVER_NAME, SERVER_VERSION);
        // Calls run one after the other on the thread that reads the input: answers sent at once
        // from several threads can fail to be queued, which ends the session.
        specification.immediateExecution(true);
    }

    /**
     * Serves the shell's context over the streams (the process's stdin and stdout) until the input
     * ends. Called by the shell's start for -mcp, which keeps its own output off stdout.
     */
    public static void serve(ScriptRunnerContext ctx, InputStream in, OutputStream out) throws InterruptedException {
        StdioTransport transport = new StdioTransport(in, out);
        McpSyncServer server = new McpContainer(transport.provider()).register(ScriptRunnerContext.class, ctx).start();
        transport.awaitEnd();
        server.closeGracefully();
    }

    public <T> McpContainer register(Class<T> type, T object) {
        objects.put(type, object);
        return this;
    }

    /** Configures every enabled feature and builds the server, which starts serving its transport. */
    public McpSyncServer start() {
        for (Mcp.Feature feature : ServiceLoader.load(Mcp.Feature.class)) {
            if (feature.isEnabled()) {
                feature.configure(this);
            }
        }
        return specification.build();
    }

    @Override
    public McpServer.SingleSessionSyncSpecification specification() {
        return specification;
    }

    @Override
    public <T> Optional<T> find(Class<T> type) {
        return Optional.ofNullable(type.cast(objects.get(type)));
    }
}
