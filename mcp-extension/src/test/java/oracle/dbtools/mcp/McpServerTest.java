/*
 * Starts the shell with -mcp on a background thread whose stdin and stdout are replaced by pipes,
 * then acts as an MCP client: request writes one JSON-RPC line under a fresh id and reads lines
 * until the answer carrying that id, and call wraps tools/call and checks isError. Before that,
 * setup creates a database user with a table, a comment and rows, and saves a connection, with
 * files kept in a temporary directory set through system properties. The tests run in @Order
 * sequence on one shared server session, so later ones depend on the connection made in order 2
 * and on audit rows written earlier, and closing the client pipe at the end must stop the server.
 */
package oracle.dbtools.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import oracle.dbtools.core.connections.util.ConnectionsSupport;
import oracle.dbtools.raptor.newscriptrunner.cmdline.SqlCli;

/** Drives `sql -mcp` as an MCP client does: JSON-RPC lines on its stdin, answers read from its stdout. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(60)
class McpServerTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static PrintStream client;
    private static BufferedReader server;
    private static Thread shell;
    /**
     * The last id sent. request increments it first, so ids start at 1.
     */
    private static int ids;

    @BeforeAll
    @Timeout(60)
    static void start() throws Exception {
        // A new directory for each run, so the connection store, log and tnsnames.ora written
        // below do not carry over from earlier runs.
        Path dir = Files.createTempDirectory("mcp");
        System.setProperty("oracle.standin.home", dir.resolve("db").toString());
        System.setProperty("sql.connections.home", dir.resolve("connections").toString());
        System.setProperty("dbtools.mcp.log", dir.resolve("mcp.log").toString());
        System.setProperty("dbtools.feature.mcp.agents", "true");
        System.setProperty("oracle.net.tns_admin", dir.toString());
        // A tnsnames.ora in the directory set as tns_admin supplies the MCPALIAS name that order
        // 11 saves a connection through.
        Files.writeString(dir.resolve("tnsnames.ora"),
                "MCPALIAS = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=mcp)))\n");
        try (Connection sys = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/mcp", "SYS", "oracle");
                Statement s = sys.createStatement()) {
            s.execute("create user hr identified by hr");
        }
        try (Connection hr = DriverManager.getConnection("jdbc:oracle:thin:hr/hr@localhost:1521/mcp");
                Statement s = hr.createStatement()) {
            // Each later check relies on this data: "SALES" in run-sql, the comment and the "P:"
            // constraint in DETAILED schema output, and "ID " in the BRIEF outline.
            s.execute("create table dept(id number primary key, name varchar2(30) not null)");
            // The doubled quote is SQL's escape for one apostrophe, so the stored comment reads
            // The department's name, which order 7 looks for.
            s.execute("comment on column dept.name is 'The department''s name'");
            s.execute("insert into dept values (10, 'SALES'), (20, 'RESEARCH')");
            s.execute("create alias sleep_ms for 'java.lang.Thread.sleep(long)'");
        }
        // The saved connection that order 1 lists as hr_dev and order 2 connects to.
        ConnectionsSupport.ofDefaultStore().save("hr_dev", "localhost:1521/mcp", "hr", "hr".toCharArray(), null);

        PipedOutputStream toServer = new PipedOutputStream();
        // 64 KiB for requests and 1 MiB for the server's output. A piped writer blocks when its
        // buffer is full, so the larger buffer leaves room for big answers between reads.
        InputStream stdin = new PipedInputStream(toServer, 1 << 16);
        PipedInputStream fromServer = new PipedInputStream(1 << 20);
        // Autoflush sends each println on at once, and UTF-8 matches the reader on the other end.
        PrintStream stdout = new PrintStream(new PipedOutputStream(fromServer), true, StandardCharsets.UTF_8);
        PrintStream out = System.out;
        // Replaced before the shell thread starts so that it serves over the pipes.
        System.setIn(stdin);
        System.setOut(stdout);
        shell = new Thread(() -> {
            try {
                SqlCli.run(new String[] {"-mcp"}, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        shell.start();
        client = new PrintStream(toServer, true, StandardCharsets.UTF_8);
        server = new BufferedReader(new InputStreamReader(fromServer, StandardCharsets.UTF_8));
        JsonNode init = request("initialize", Map.of("protocolVersion", "2024-11-05", "capabilities", Map.of(),
                "clientInfo", Map.of("name", "test-client", "version", "1")));
        assertEquals("sqlshell-mcp", init.path("serverInfo").path("name").asText());
        // A notification with no id, so no answer is awaited. It is sent after the initialize
        // answer, as the protocol expects.
        client.println("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
        // Restored once the initialize answer has arrived over the pipe, so the test's own output
        // goes to the console again.
        System.setOut(out);
    }

    @AfterAll
    static void stop() throws Exception {
        // Closing the request pipe ends the server's input. The transport then waits for any
        // outstanding answers before the server stops, which join checks within 10 seconds.
        client.close();
        shell.join(10_000);
        assertFalse(shell.isAlive(), "the server ends with its input");
    }

    static JsonNode request(String method, Object params) throws Exception {
        int id = ++ids;
        client.println(JSON.writeValueAsString(Map.of("jsonrpc", "2.0", "id", id, "method", method, "params", params)));
        for (String line = server.readLine(); line != null; line = server.readLine()) {
            JsonNode node = JSON.readTree(line);
            // Skips answers to other ids and anything with a method, such as server notifications,
            // and returns the error object if there is one, else the result.
            if (node.path("id").asInt() == id && !node.has("method")) {
                return node.has("error") ? node.get("error") : node.get("result");
            }
        }
        // readLine gave null, so the server closed its output without answering.
        throw new AssertionError("no answer to " + method);
    }

    /** The tool's text; isError must be as expected. */
    static String call(String tool, boolean error, Object... args) throws Exception {
        // Every call carries model "m1", which the audit check in order 3 finds as "LLM in use is
        // m1".
        Map<String, Object> arguments = new java.util.HashMap<>(Map.of("model", "m1"));
        // The arguments come as name/value pairs, so ("sql", "select 1") puts sql=select 1 into
        // the map.
        for (int i = 0; i < args.length; i += 2) {
            arguments.put((String) args[i], args[i + 1]);
        }
        JsonNode result = request("tools/call", Map.of("name", tool, "arguments", arguments));
        StringBuilder text = new StringBuilder();
        // Each content item's text is followed by '\n', so a single text "t1" becomes "t1\n", as
        // the exact comparisons in order 11 expect.
        result.path("content").forEach(c -> text.append(c.path("text").asText()).append('\n'));
        assertEquals(error, result.path("isError").asBoolean(), text.toString());
        return text.toString();
    }

    @Test
    @Order(1)
    void listsToolsAndConnections() throws Exception {
        // Searches the whole list as JSON text for "name":"tool" for each tool.
        String tools = request("tools/list", Map.of()).toString();
        for (String tool : new String[] {"connect", "disconnect", "list-connections", "run-sql", "run-sqlcl",
                "schema-information", "dbtools-get-tool-request", "create_agent", "list_agents", "execute_agent",
                "describe_agent", "delete_agent"}) {
            assertTrue(tools.contains("\"name\":\"" + tool + "\""), tool);
        }
        assertTrue(call("list-connections", false, "show_details", true).contains("hr_dev (hr@localhost:1521/mcp, BASIC)"));
    }

    @Test
    @Order(2)
    void connectsToSavedConnection() throws Exception {
        String text = call("connect", false, "connection_name", "hr_dev");
        assertTrue(text.contains("Successfully connected to: **hr_dev**"), text);
        assertTrue(text.contains("'READ WRITE' mode") && text.contains("AL32UTF8"), text);
    }

    @Test
    @Order(3)
    void runsSqlAsCsvAndAuditsIt() throws Exception {
        String rows = call("run-sql", false, "sql", "select id, name from dept order by id");
        assertTrue(rows.contains("\"ID\",\"NAME\"") && rows.contains("\"SALES\""), rows);
        String log = call("run-sql", false, "sql", "select log_message from DBTOOLS$MCP_LOG where end_point_name = 'run-sql'");
        // The logged statement has the model comment inserted after select, so the audit row holds
        // the rewritten text rather than the one sent.
        assertTrue(log.contains("select /* LLM in use is m1 */ id, name from dept"), log);
    }

    @Test
    @Order(4)
    void refusesBadRunSql() throws Exception {
        assertTrue(call("run-sql", true, "sql", "delete from DBTOOLS$MCP_LOG").contains("Only SELECT statements may reference"));
        assertTrue(call("run-sql", true).contains("The argument sql is required"));
    }

    @Test
    @Order(5)
    void runsAsynchronously() throws Exception {
        // A 2.5 s sleep outlasts JobsHandler's 2 s long-polling wait, so the answer is the job-id
        // message rather than rows.
        String answer = call("run-sql", false, "sql", "select sleep_ms(2500) slept, 'done' state from dual",
                "executionType", "ASYNCHRONOUS");
        // Pulls out the digits after "toolRequestId ". (?s) lets .* span the message's newlines.
        String id = answer.replaceAll("(?s).*toolRequestId (\\d+).*", "$1");
        String result = call("dbtools-get-tool-request", false, "toolRequestId", id);
        // Polls every 200 ms while the status text starts with RUNNING.
        while (result.startsWith("RUNNING")) {
            Thread.sleep(200);
            result = call("dbtools-get-tool-request", false, "toolRequestId", id);
        }
        assertTrue(result.contains("\"done\""), result);
        String schema = call("schema-information", false, "executionType", "ASYNCHRONOUS");
        assertTrue(schema.contains("DEPT"), schema);
    }

    @Test
    @Order(6)
    void runsShellCommand() throws Exception {
        String text = call("run-sqlcl", false, "sqlcl", "show feedback");
        assertTrue(text.toLowerCase().contains("feedback"), text);
        // The asynchronous call's result is not checked; only its audit row is, by the query that
        // follows.
        call("run-sqlcl", false, "sqlcl", "show sqlformat", "executionType", "ASYNCHRONOUS");
        String log = call("run-sql", false, "sql", "select log_message from DBTOOLS$MCP_LOG where end_point_name = 'run-sqlcl'");
        assertTrue(log.contains("show feedback") && log.contains("show sqlformat"), log);
    }

    @Test
    @Order(7)
    void describesSchema() throws Exception {
        String brief = call("schema-information", false, "level", "BRIEF");
        // "DEPT","TABLE" comes from the object listing and "DEPT","ID from the outline row, whose
        // columns start with ID NUMBER NOT NULL.
        assertTrue(brief.contains("\"DEPT\",\"TABLE\"") && brief.contains("\"DEPT\",\"ID "), brief);
        assertFalse(brief.contains("Detailed Schema Objects Overview"), brief);
        // The lower-case "dept" matches because the object filter upper-cases the list.
        String detailed = call("schema-information", false, "level", "DETAILED", "objects_list", "dept");
        // "P:" is how the full query prefixes a primary-key constraint.
        assertTrue(detailed.contains("The department's name") && detailed.contains("P:"), detailed);
    }

    @Test
    @Order(8)
    void servesResourcesAndPrompt() throws Exception {
        String list = request("resources/list", Map.of()).toString();
        for (String uri : new String[] {"oracle/dbtools/mcp/DGAI_FixedView.txt", "oracle/dbtools/mcp/DGAI_DGCommand.txt"}) {
            assertTrue(list.contains(uri), list);
            // Each listed resource must also be readable, and its text must mention Data Guard.
            assertTrue(request("resources/read", Map.of("uri", uri)).toString().contains("Data Guard"));
        }
        // The prompt text must contain the objects argument it was given.
        JsonNode prompt = request("prompts/get", Map.of("name", "develop-ords-rest-api", "arguments", Map.of("objects", "DEPT")));
        assertTrue(prompt.toString().contains("objects DEPT"), prompt.toString());
    }

    @Test
    @Order(9)
    void managesAgents() throws Exception {
        // The spec is a JSON object, so it passes createAgent's check, and the {{who}} placeholder
        // is filled from the "who" key of the execute input.
        String spec = "{\"name\":\"Greeter\",\"description\":\"Greets\",\"system_prompt\":\"Hello {{who}}!\"}";
        assertTrue(call("create_agent", false, "agent_name", "greeter", "agent_spec", spec).contains("created"));
        assertTrue(call("list_agents", false).contains("\"greeter\",\"Greets\""));
        assertTrue(call("describe_agent", false, "agent_name", "greeter").contains("Hello {{who}}!"));
        String answer = call("execute_agent", false, "agent_name", "greeter", "input", "{\"who\":\"Ann\"}");
        assertTrue(answer.contains("Hello Ann!"), answer);
        assertTrue(call("delete_agent", false, "agent_name", "greeter").contains("deleted"));
        // Once the agent is deleted, describe gives the AGENT_NOT_FOUND error.
        assertTrue(call("describe_agent", true, "agent_name", "greeter").contains("does not exist"));
    }

    @Test
    @Order(10)
    void disconnects() throws Exception {
        assertTrue(call("disconnect", false).contains("Disconnected"));
        // Once disconnected, run-sql must fail for lack of a connection.
        assertTrue(call("run-sql", true, "sql", "select 1 from dual").contains("No database connection"));
    }

    @Test
    @Order(11)
    void savedConnectionsKeepTheirKindAndOpen() throws Exception {
        // One connection each by host, port and service, by TNS alias, and by JDBC URL, saved
        // through the shell's connect -save.
        for (String save : new String[] {"b1 hr/hr@localhost:1521/mcp", "t1 hr/hr@MCPALIAS",
                "c1 hr/hr@jdbc:oracle:thin:@//localhost:1521/mcp"}) {
            call("run-sqlcl", false, "sqlcl", "connect -save " + save);
        }
        // The BASIC list includes hr_dev from setup, with the names sorted and separated by
        // commas.
        assertEquals("b1,hr_dev\n", call("list-connections", false, "definition_type", "BASIC"));
        assertEquals("t1\n", call("list-connections", false, "definition_type", "TNS"));
        assertEquals("c1\n", call("list-connections", false, "definition_type", "CUSTOM"));
        // Each kind of saved connection must also connect.
        for (String name : new String[] {"b1", "t1", "c1"}) {
            String text = call("connect", false, "connection_name", name);
            assertTrue(text.contains("Successfully connected to: **" + name + "**"), text);
        }
    }
}
