/*
 * Builds one MCP prompt whose text is an ORDS REST API recipe for the model to follow. Each
 * request fills in the object list and base path from the prompt's optional arguments and returns
 * it as a single user message.
 */
package oracle.dbtools.extension.mcp.prompts;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

import oracle.dbtools.mcp.api.Mcp;

/**
 * Registers the prompt that guides a model through building a REST API on database objects with
 * ORDS, using the run-sql and run-sqlcl tools.
 */
public class DevelopOrdsRestApiPrompt implements Mcp.Feature {
    public static final String NAME = "develop-ords-rest-api";
    private static final String DESCRIPTION = "Guides the development of a REST API over database tables with ORDS";
    /**
     * The two %s slots are filled in order: first the object phrase, then the base path; the
     * format call below must pass them in that order.
     */
    private static final String TEXT = """
            Develop a REST API with ORDS (Oracle REST Data Services) for the %s in the current schema.
            Steps:
            1. Use the schema-information tool to learn the tables, their columns, keys and comments.
            2. Check with run-sql whether the schema is REST enabled (select * from user_ords_schemas); if not,
               enable it with ORDS.ENABLE_SCHEMA.
            3. Define a module with ORDS.DEFINE_MODULE (base path %s), then for each resource a template with
               ORDS.DEFINE_TEMPLATE and its handlers with ORDS.DEFINE_HANDLER: GET for collection and item
               queries, POST to insert, PUT to update and DELETE to remove, each with bind variables for the
               URI's parameters and the body's fields.
            4. Commit, then list what was defined (select * from user_ords_modules, user_ords_templates,
               user_ords_handlers) and give the user the URI of each endpoint with an example call.
            Show each PL/SQL block to the user before running it.
            """;

    @Override
    public void configure(Mcp.Definition definition) {
        // Both arguments are declared not required, so a client may send neither.
        McpSchema.Prompt prompt = new McpSchema.Prompt(NAME, DESCRIPTION, List.of(
                new McpSchema.PromptArgument("objects", "The tables or views to expose (default: all tables)", false),
                new McpSchema.PromptArgument("base_path", "The module's base path (default: /api/)", false)));
        definition.specification().prompts(new McpServerFeatures.SyncPromptSpecification(prompt, (exchange, request) -> {
            // A request with no argument map behaves as if both arguments were absent.
            Map<String, Object> args = request.arguments() == null ? Map.of() : request.arguments();
            // With objects "EMP, DEPT" the first line reads "for the objects EMP, DEPT in the
            // current schema"; when it is absent it reads "for the tables in the current schema".
            String objects = args.get("objects") == null ? "tables" : "objects " + args.get("objects");
            // Any non-null value is turned into text, so a non-string argument is printed with its
            // toString form.
            String basePath = args.get("base_path") == null ? "/api/" : String.valueOf(args.get("base_path"));
            return new McpSchema.GetPromptResult(DESCRIPTION, List.of(new McpSchema.PromptMessage(McpSchema.Role.USER,
                    new McpSchema.TextContent(String.format(TEXT, objects, basePath)))));
        }));
    }
}
