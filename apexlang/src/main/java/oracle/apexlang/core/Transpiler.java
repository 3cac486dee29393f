package oracle.apexlang.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Provides facilities for transpiling components in different domains to the
 * target language (APEX-SQL).
 */
public class Transpiler {
    public static final String PLSQL_PLACEHOLDER_PARAMETERS = "%parameters%";
    public static final String PLSQL_PLACEHOLDER_VALUE = ":value";
    public static final String PLSQL_PLACEHOLDER_PARENT_EXTERNAL_IDENTIFICATION = ":parent_identifier";
    public static final String PLSQL_PLACEHOLDER_GRAND_PARENT_EXTERNAL_IDENTIFICATION = ":grandparent_identifier";
    public static final String PLSQL_PLACEHOLDER_GREAT_GRAND_PARENT_EXTERNAL_IDENTIFICATION = ":great_grandparent_identifier";
    public static final String PLSQL_PLACEHOLDER_GREAT_GREAT_GRAND_PARENT_EXTERNAL_IDENTIFICATION = ":great_great_grandparent_identifier";
    public static final String PLSQL_PLACEHOLDER_IS_CENTRAL = ":is_central";
    public static final String PLSQL_PLACEHOLDER_REF_APP_ID = ":ref_app_id";
    public static final String PLSQL_PLACEHOLDER_IS_NOT = ":is_not";
    public static final String PLSQL_PLACEHOLDER_EXTERNAL_IDENTIFIER = ":external_identifier";
    public static final String PLSQL_PLACEHOLDER_API_VERSION = ":api_version";
    public static final String PLSQL_PLACEHOLDER_APEX_VERSION = ":apex_version";
    public static final String PLSQL_PLACEHOLDER_WORKSPACE_ID = ":workspace_id";
    public static final String PLSQL_PLACEHOLDER_APP_ID = ":app_id";
    public static final String PLSQL_PLACEHOLDER_DEFAULT_ID_OFFSET = ":default_id_offset";
    public static final String PLSQL_PLACEHOLDER_DEFAULT_OWNER = ":default_owner";
    public static final String PLSQL_PLACEHOLDER_CENTRAL_THEME_APP_ID = ":central_theme_app_id";
    public static final String PLSQL_PLACEHOLDER_CURRENT_THEME_ID = ":current_theme_identifier1";
    public static final String PLSQL_PLACEHOLDER_PLUGIN_ATTR_EXPRESSION = ":plugin_attribute_expression";
    public static final String PLSQL_PLACEHOLDER_PLUGIN_ATTR_NO = ":plugin_attribute_no";
    public static final String PLSQL_PLACEHOLDER_PLUGIN_ATTR_STATIC_ID = ":plugin_attribute_static_id";
    public static final String PLSQL_PLACEHOLDER_EXT_FILE_VARIABLE = "wwv_flow_imp.g_vc2_tables(1) := wwv_flow_imp.empty_varchar2_table; \n";
    public static final String PLSQL_PLACEHOLDER_EXT_FILE_VARIABLE_HEX_VALUE = ":hexValue";
    public static final String PLSQL_PLACEHOLDER_EXT_FILE_VARIABLE_INDEX_VALUE = ":index";
    public static final String PLSQL_PLACEHOLDER_EXT_FILE_VARIABLE_VALUE = "wwv_flow_imp.g_vc2_tables(1)(:index) := ':hexValue';\n";
    public static final String PLSQL_PLACEHOLDER_EXT_FILE_PARAM_VALUE = "wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_vc2_tables(1))";
    public static final String PLSQL_PLACEHOLDER_PLUGIN_EXT_IDENTIFIER = ":plugin_identifier";
    public static final String PLSQL_PLACEHOLDER_TODATE_DATE_VALUE = ":dateValue";
    public static final String PLSQL_PLACEHOLDER_TODATE_FORMAT = "to_date(':dateValue', 'YYYY-MM-DD\"T\"HH24:MI:SS')";

    public static final String PLSQL_TABLES = "wwv_flow_imp.g_vc2_tables";

    final static String COMPONENT_ID_APPLICATION = "1000";

    private static final String IMPORT_ERROR_MARKER   = "<<IMPORT-ERROR>>";
    private static final String IMPORT_ERROR_CODE     = "-20999";
    private static final String IMPORT_ERROR_ORA_CODE =
        "ORA-"+IMPORT_ERROR_CODE;
    private static final String BLOB                  = "blob";
    private static final String CLOB                  = "clob";
    private static final String PLSQL_TABLES_DELETE   =
        PLSQL_TABLES +".delete;\n";

    private static final Logger LOGGER =
        Logger.getLogger(Transpiler.class.getName());

    private static final Integer MAX_ANON_BLOCK_SIZE = 2500000;
    private static final ThreadLocal<Integer> maxAnonBlockSizeOverride = new ThreadLocal<>();

    public static String replaceAllSafely(String template, String bindVariable, String replacement){
        // The bind variable is used as a regular expression, while the replacement is inserted
        // literally because String.join does not interpret "$" or "\". The appended space keeps
        // split from dropping a trailing match. For example, ":app_id" becomes ":app_id ", which
        // splits into "" and " ", and joining with "100" gives "100 ". The space is then cut off,
        // leaving "100".
        String result = String.join(replacement, (template + " ").split(bindVariable));
        return result.substring(0, result.length() - 1);
    }

    /**
     * Returns the application id of the default theme application
     * @param appCtx APEXLang compiler context (contains information about theme and central theme app id's)
     * @return the id of the default theme application, "null" if there is no default theme
     *          application
     */
    public static String getCentralThemeAppId(APEXLangCompilerContext appCtx){
        // The string "null" is returned so it can be substituted directly into PL/SQL as a SQL
        // null.
        return (appCtx.getCentralThemeAppId() != null && !appCtx.getCentralThemeAppId().isEmpty() ? appCtx.getCentralThemeAppId() : "null");
    }

    /**
     * Entry point and utility method for transpiling collections of recognized components
     * to an APEX SQL file.
     *
     *
     * @param componentsParsed this is the collection of recognized components
     *                         during the parsing phase
     * @param generatedSQLArtifacts generated SQL artifacts that will be
     *                         embedded into the APEX SQL file
     * @param manifest Manifest file used to process various placeholder variables
     * @param appCtx is the context information of this APEX application
     * @return the content of the transpiled APEX SQL file
     */
    @Deprecated
    public static String transpile(List<Component> componentsParsed, String generatedSQLArtifacts,
                                   APEXLangManifest manifest, APEXLangCompilerContext appCtx){
        return transpile(componentsParsed, generatedSQLArtifacts, manifest.getImportPlSQL(getCentralThemeAppId(appCtx)),
                manifest.getEndPlSQL(), appCtx);
    }

    /**
     * Entry point and utility method for transpiling collections of recognized components
     * to an APEX SQL file.
     *
     *
     * @param componentsParsed this is the collection of recognized components
     *                         during the parsing phase
     * @param generatedSQLArtifacts generated SQL artifacts that will be
     *                         embedded into the APEX SQL file
     * @param preImportSql is the SQL that is executed at the start of the first block, before the components
     * @param postImportSql is the SQL that is executed after the components have been imported
     * @param appCtx is the context information of this APEX application
     * @return the content of the transpiled APEX SQL file
     */
    @Deprecated
    public static String transpile(List<Component> componentsParsed, String generatedSQLArtifacts,
                                   String preImportSql, String postImportSql,
                                   APEXLangCompilerContext appCtx){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("set define off verify off feedback off\n");
        stringBuilder.append("whenever sqlerror exit sql.sqlcode rollback\n");
        try {
            // The lambda ends each block with "/" so it runs as a separate unit in the script.
            // Checked processing errors are rethrown unchecked to keep this method's signature.
            transpile(componentsParsed, generatedSQLArtifacts, preImportSql, postImportSql, appCtx, null,
                s -> {
                    // terminate each block with '/' so it is executed as one block
                    stringBuilder.append(s).append("\n/\n");
                });
        } catch (APEXLangPlSqlBlockProcessingException e) {
            throw new RuntimeException(e);
        }
        stringBuilder.append("\nset verify on feedback on define on\n");

        return stringBuilder.toString();
    }

    /**
     * Entry point and utility method for transpiling collections of recognized components
     * to an APEX SQL file.
     *
     *
     * @param componentsParsed this is the collection of recognized components
     *                         during the parsing phase
     * @param generatedSQLArtifacts generated SQL artifacts that will be
     *                         embedded into the APEX SQL file
     * @param preImportSql is the SQL that is executed at the start of the first block, before the components
     * @param postImportSql is the SQL that is executed after the components have been imported
     * @param appCtx is the context information of this APEX application
     * @param maxAnonBlockSize the maximum size in characters for the source of an anonymous block.
     *     This parameter is only used if no override was set with #setMaxAnonBlockSize. If it's null, then the
     *     default value (2500000) will be used. If it's more than 2500000, then it will be limited to 2500000.
     * @param blockProcessor the processor for the blocks of PL/SQL. Since input data can be large and generated PL/SQL code can
     *                exceed allowed size for executable code, a sequence of sequentially executed blocks will be produced
     */
    public static void transpile(List<Component> componentsParsed, String generatedSQLArtifacts,
        String preImportSql, String postImportSql,
        APEXLangCompilerContext appCtx, Integer maxAnonBlockSize, APEXLangPlSqlBlockProcessor blockProcessor)
        throws APEXLangPlSqlBlockProcessingException {
        String centralThemeAppId = getCentralThemeAppId(appCtx);
        String currentThemeId = appCtx.getCurrentTheme();

        // The thread-local override wins over the parameter. Null falls back to 2500000, and
        // anything larger is capped there. Smaller values are used as given.
        Integer maxSize = maxAnonBlockSizeOverride.get();
        if (maxSize == null) {
            maxSize = maxAnonBlockSize;
        }
        if (maxSize == null || maxSize > MAX_ANON_BLOCK_SIZE) {
            maxSize = MAX_ANON_BLOCK_SIZE;
        }

        StringBuilder stringBuilder = new StringBuilder();
        addAnonBlockBegin(stringBuilder);

        // add the pre-import steps to the generated sql
        if(preImportSql != null && !preImportSql.trim().isEmpty()) {
            String modifiedPreImportSql = replaceAllSafely(preImportSql, PLSQL_PLACEHOLDER_CENTRAL_THEME_APP_ID,
                    centralThemeAppId);
            // Workspace and application ids are bound to SQL null in the pre-import SQL.
            modifiedPreImportSql = replaceAllSafely(modifiedPreImportSql, PLSQL_PLACEHOLDER_WORKSPACE_ID,"null");
            modifiedPreImportSql = replaceAllSafely(modifiedPreImportSql, PLSQL_PLACEHOLDER_APP_ID,"null");
            stringBuilder.append(modifiedPreImportSql);
        } else {
            // PL/SQL needs at least one statement between begin and exception, so "null;" stands
            // in when there is no pre-import SQL.
            stringBuilder.append("null;\n");
        }

        // Parents have to be imported before their children, which is why the depth-first order is
        // used.
        Iterator<Component> componentsValues = sortedComponents(componentsParsed).iterator();
        while(componentsValues.hasNext()) {
            Component currentComponent = componentsValues.next();
            // determine if the component uses lob content and add appropriate handling for lob content
            List<APEXLangStringDataType> clobStringDataTypes =
                Transpiler.getCLOBStringDataTypes(currentComponent);
            boolean componentHasLobContent =
                currentComponent.hasExternalFileHexContent() || !clobStringDataTypes.isEmpty();

            // addContent may close the current block between chunks. The data still reaches the
            // component code because it is held in wwv_flow_imp.g_vc2_tables and not in a
            // block-local variable. The table is cleared before loading so entries left by an
            // earlier component cannot leak in.
            if (componentHasLobContent) {
                // add code to the component import for loading the Lob data
                stringBuilder.append(PLSQL_TABLES_DELETE);

                // External file content takes precedence. When a component has it, its CLOB
                // parameters are not loaded into the tables, and the file always uses table index
                // 1.
                if (currentComponent.hasExternalFileHexContent()){
                    String externalFileHexContent =
                        currentComponent.getExternalFileHexContent();
                    for (LobContentChunk chunk = getNextChunk(externalFileHexContent, null,
                         BLOB, 1);
                         chunk != null;
                         chunk = getNextChunk(externalFileHexContent, chunk,
                                BLOB, 1)) {
                        addContent(stringBuilder, chunk.content, currentComponent, maxSize, blockProcessor);
                    }
                } else if (!clobStringDataTypes.isEmpty()) {
                    for (APEXLangStringDataType clobDT : clobStringDataTypes) {
                        String clobDTPlsqlData = clobDT.getValue();
                        for (LobContentChunk chunk = getNextChunk(clobDTPlsqlData, null,
                             CLOB, clobDT.getVarchar2TableIndex());
                             chunk != null;
                             chunk = getNextChunk(clobDTPlsqlData, chunk,
                                CLOB, clobDT.getVarchar2TableIndex())) {
                            addContent(stringBuilder, chunk.content, currentComponent, maxSize, blockProcessor);
                        }
                    }
                }
            }
            addContent(stringBuilder,
                currentComponent.generatePlSQLCode(currentThemeId), currentComponent, maxSize, blockProcessor);
            // The table is cleared again after the component code so large LOB data does not stay
            // in memory for the following components.
            if (componentHasLobContent) {
                stringBuilder.append(PLSQL_TABLES_DELETE);
            }
        }

        // This sends the last component block and clears the builder. Whatever is left afterwards
        // (artifacts and post-import SQL) goes out as one final call that is not split by maxSize.
        addAnonBlockEnd(stringBuilder, blockProcessor);

        // add the generated SQL artifacts to the generated sql
        if(generatedSQLArtifacts != null && ! generatedSQLArtifacts.isBlank()) {
            stringBuilder.append("\n");
            stringBuilder.append(generatedSQLArtifacts);
        }

        // add the post-import steps to the generated sql
        if(postImportSql != null && !postImportSql.trim().isEmpty()) {
            stringBuilder.append("\nbegin\n").append(postImportSql).append("\nend;");
        }

        // Both artifacts and post-import SQL may be absent, leaving the builder empty. In that
        // case no extra call is made.
        if (stringBuilder.length() > 0) {
            blockProcessor.call(stringBuilder.toString());
        }
    }

    /**
     * Collects the string data types of the component and its related components that have to be
     * loaded as CLOBs
     * @param component the component
     * @return the string data types that are loaded as CLOBs
     */
    private static List<APEXLangStringDataType> getCLOBStringDataTypes(Component component) {
        List<APEXLangStringDataType> clobStringDataTypes = new ArrayList<>();
        // iterate over the parameters of the component and its related components
        for (Component relComponent: component.getAllRelatedComponents()) {
            for (var entry : relComponent.getParameters().entrySet()) {
                ComponentParameter parameter = entry.getValue();
                if (parameter.getData() instanceof APEXLangStringDataType) {
                    // check for string parameters that need to be converted to CLOBs
                    APEXLangStringDataType dt = (APEXLangStringDataType) parameter.getData();
                    // Only string values longer than 1000 characters with output type "clob" are
                    // loaded through the tables. Each one gets a table index numbered from 1 in
                    // the order found, so three such parameters get 1, 2 and 3. Numbering restarts
                    // for every component.
                    if (CLOB.equals(dt.getOutputType()) && dt.getValue() != null
                            && dt.getValue().length() > 1000) {
                        clobStringDataTypes.add(dt);
                        dt.setVarchar2TableIndex(clobStringDataTypes.size());
                    }
                }
            }
        }
        return clobStringDataTypes;
    }

    private static void addContent(StringBuilder target, String source, Component component,
        int maxSize, APEXLangPlSqlBlockProcessor blockProcessor) throws APEXLangPlSqlBlockProcessingException {

        StringBuilder stringBuilder = new StringBuilder();

        // The error handler in addAnonBlockEnd splits this value on its first three colons to
        // build the JSON error. processImportError later searches the generated PL/SQL for this
        // exact text, so the format must stay the same in all three places.
        stringBuilder.append("l_source := ");
        if (component.getFilename() != null) {
            stringBuilder
                .append("'")
                .append(component.getFilename().replaceAll("'", "''"))
                .append(":")
                .append(component.getLine())
                .append(":")
                .append(component.getColumn())
                .append(":")
                .append(component.getName())
                .append("'");
        } else {
            stringBuilder.append("null");
        }

        stringBuilder.append(";\n").append(source);

        // The l_source line and its code are added as one unit, so they always end up in the same
        // block and the exception handler reports the right origin. When the unit would push the
        // block past maxSize, the current block is closed, handed to the processor and cleared,
        // and a fresh one is opened. A single unit larger than maxSize is still appended whole.
        if ((target.length() + stringBuilder.length()) > maxSize) {
            addAnonBlockEnd(target, blockProcessor);
            addAnonBlockBegin(target);
        }

        target.append(stringBuilder);
    }
    private static LobContentChunk getNextChunk(String content, LobContentChunk previous, String datatype, int plsqlTableIndex) {

        int prevEndOffset = (previous == null ? 0 : previous.endOffset);
        int prevEndLine = (previous == null ? 0 : previous.endLine);

        int contentLength = content == null ? 0 : content.length();
        // Returns null once the content is used up, and right away for null or empty content. This
        // is what ends the caller's loop.
        if (prevEndOffset >= contentLength)
            return null;

        StringBuilder stringBuilder = new StringBuilder();

        // A chunk holds up to 1000 table lines. BLOB lines hold at most 200 characters, so 450000
        // hex characters give chunks of 1000, 1000 and 250 lines, ending at offsets 200000, 400000
        // and 450000. Line numbers continue across chunks, starting at 1.
        int maxLinesPerChunk = 1000;
        int line = prevEndLine;
        int lineStartOffsert = prevEndOffset;
        int lineEndOffset = lineStartOffsert;
        while (lineStartOffsert < contentLength && line - prevEndLine < maxLinesPerChunk) {
            String toAdd;
            if (BLOB.equals(datatype)) {
                int maxCharsPerLine = 200;
                lineEndOffset += maxCharsPerLine;
                if(lineEndOffset > contentLength) {
                    lineEndOffset = contentLength;
                }
                // Single quotes are doubled so the value stays a valid PL/SQL string literal.
                toAdd = "'"+content.substring(lineStartOffsert, lineEndOffset)
                    .replaceAll("'", "''")+"'";
            } else
            if (CLOB.equals(datatype)) {
                // CLOB content is split at newlines. Every line except the last gets "|| LF"
                // appended, so joining the entries rebuilds the original text, including a
                // trailing newline.
                lineEndOffset = content.indexOf("\n",lineStartOffsert);
                if (lineEndOffset < 0) {
                    lineEndOffset = contentLength;
                    toAdd = APEXLangCompilerUtils.escapeUnicode("'"+content.substring(lineStartOffsert,lineEndOffset)
                                 .replaceAll("'", "''")+"'");
                } else {
                    if (lineEndOffset == lineStartOffsert) {
                        // optimize for empty line
                        toAdd = "LF";
                    } else {
                        toAdd =
                        APEXLangCompilerUtils
                            .escapeUnicode("'"+content.substring(lineStartOffsert,lineEndOffset)
                                 .replaceAll("'", "''")+"' || LF");
                    }
                    // Skips the newline itself so the next line starts after it. For "a\nb" the
                    // entries are 'a' || LF and then 'b'.
                    lineEndOffset++;
                }
            } else {
                throw new IllegalArgumentException("Unsupported datatype "+datatype);
            }
            stringBuilder
                .append(PLSQL_TABLES)
                .append("(")
                .append(plsqlTableIndex)
                .append(")(")
                .append(++line)
                .append(") := ")
                .append(toAdd)
                .append(";\n");

            lineStartOffsert = lineEndOffset;
        }

        return new LobContentChunk(stringBuilder.toString(), lineEndOffset, line);
    }

    private static void addAnonBlockBegin(StringBuilder stringBuilder) {
        // l_source is declared as varchar2(4000), so the filename:line:column:name text assigned
        // in addContent has to fit in it.
        stringBuilder
            .append("declare\n")
            .append("  l_source varchar2(4000);\n")
            .append("  LF constant varchar2(1) := chr(10);\n")
            .append("begin\n");
    }

    /**
     * The handler turns the failure into JSON with filename, line, column, token, error and
     * backtrace lines. It wraps this in IMPORT_ERROR_MARKER on both sides and raises it as
     * ORA-20999, which is the format processImportError extracts.
     */
    private static void addAnonBlockEnd(StringBuilder stringBuilder, APEXLangPlSqlBlockProcessor blockProcessor) throws APEXLangPlSqlBlockProcessingException {
        stringBuilder
            .append("exception\n")
            .append("  when others then\n")
            .append("    declare\n")
            .append("        l_error varchar2(32000);\n")
            .append("        l_stack varchar2(32000);\n")
            .append("        l_start pls_integer;\n")
            .append("        l_end pls_integer;\n")
            .append("    begin\n")
            .append("        l_error := '{'||chr(10);\n")
            .append("        if l_source is not null then\n")
            .append("            l_error := l_error || regexp_replace(l_source, '([^:]*):([^:]*):([^:]*):(.*)',\n")
            .append("                '\"filename\":\"\\1\",\"line\":\\2,\"column\":\\3,\"token\":\"\\4\",') || chr(10);\n")
            .append("        end if;\n")
            .append("        l_error := l_error||'\"error\":\"'||apex_escape.json(sqlerrm)||'\",'||chr(10);\n")
            .append("        l_error := l_error||'\"stack\":[';\n")
            .append("        l_stack := dbms_utility.format_error_backtrace;\n")
            .append("        l_start := 1;\n")
            .append("        while l_start < length(l_stack) loop\n")
            .append("            l_end := instr(l_stack, chr(10), l_start);\n")
            .append("            if (l_end > 0) then\n")
            .append("                if l_start > 1 then\n")
            .append("                    l_error := l_error || ',';\n")
            .append("                end if;\n")
            .append("                l_error := l_error || chr(10) || '  \"'||apex_escape.json(substr(l_stack,l_start, l_end - l_start)) || '\"';\n")
            .append("                l_start := l_end + 1;\n")
            .append("            else\n")
            .append("                exit;\n")
            .append("            end if;\n")
            .append("        end loop;\n")
            .append("        l_error := l_error||chr(10)||']}';\n")
            .append("        raise_application_error(")
                .append(IMPORT_ERROR_CODE)
                .append(",'")
                .append(IMPORT_ERROR_MARKER).append("'||l_error||'")
                .append(IMPORT_ERROR_MARKER)
                .append("');\n")
            .append("    end;\n")
            .append("end;");

        blockProcessor.call(stringBuilder.toString());
        // The builder is reset so the caller can keep appending the next block to the same
        // instance.
        stringBuilder.setLength(0);
    }

    /**
     * The value stays on the current thread until it is set to null, and it overrides the
     * parameter of every later transpile call on that thread.
     */
    public static void setMaxAnonBlockSize(Integer max) {
        maxAnonBlockSizeOverride.set(max);
    }
    /**
     * Parses the error message of the exception that was
     *        thrown from the import
     * to get linked errors, i.e. errors that should be
     *     passed up the chain to tie the significance of an error to the
     *     APEXLang source
     *
     * It will log the error generated
     *
     * @param exception Exception thrown from #transpile
     * @param result result from #transpile
     * @return syntax error  (some syntax error information won't be available)
     */
    @Deprecated
    public static APEXLangSyntaxError processImportError(Exception exception,
            APEXLangCompilationResult result) {
        return processImportError(exception, result == null ? null : result.getPlsqlOutput());
    }

    /**
     * Parses the error message of the exception that was
     *        thrown from the import
     * to get linked errors, i.e. errors that should be
     *     passed up the chain to tie the significance of an error to the
     *     APEXLang source
     *
     * It will log the error generated
     *
     * @param exception Exception thrown from #transpile
     * @param plsql transpiled SQL
     * @return syntax error  (some syntax error information won't be available)
     *
     */
    public static APEXLangSyntaxError processImportError(Exception exception,
            String plsql) {
        String logMessage = "";
        APEXLangSyntaxError syntaxError = null;

        if (exception != null) {
            String message = exception.getMessage();

            // Only the text between the first pair of markers is parsed as JSON. A missing closing
            // marker or invalid JSON leaves syntaxError null, and the raw message is logged
            // instead.
            int start = message == null ? -1 : message.indexOf(IMPORT_ERROR_MARKER);

            if (start >= 0) {
                start += IMPORT_ERROR_MARKER.length();
                if (start < message.length()) {
                    int end = message.indexOf(IMPORT_ERROR_MARKER, start);

                    if (end > start) {
                        String errorJson = message.substring(start, end).trim();
                        ObjectMapper mapper = new ObjectMapper();
                        Map map;
                        try {
                            map = mapper.readValue(errorJson, HashMap.class);
                        } catch (JsonProcessingException e) {
                            map = null;
                        }

                        if (map != null) {
                            String filename = "";
                            // These are the defaults used when a field is missing or not of the
                            // expected type. Jackson maps JSON integers that fit into an int to
                            // Integer.
                            Integer line = 1;
                            Integer column = 0;
                            String token = "";
                            String error = "";

                            if (map.get("filename") instanceof String) {
                                filename = (String) map.get("filename");
                            }

                            if (map.get("line") instanceof Integer) {
                                line = (Integer) map.get("line");
                            }

                            if (map.get("column") instanceof Integer) {
                                column = (Integer) map.get("column");
                            }

                            if (map.get("token") instanceof String) {
                                token = (String) map.get("token");
                            }

                            if (map.get("error") instanceof String) {
                                error = (String) map.get("error");
                            }

                            syntaxError = new APEXLangSyntaxError(
                                   line,
                                   column,
                                   error,
                                   column,
                                   token,
                                   0,
                                   0,
                                   filename,
                                   APEXLangSyntaxError.ErrorType.PLSQL_ERROR,
                                   null);

                            logMessage = "\n"+errorJson;

                            if (plsql != null) {
                                // Rebuilds the l_source assignment written by addContent so the
                                // failing component's code can be found and logged. That code
                                // reaches up to the next l_source assignment or the end of the
                                // PL/SQL.
                                String sourceLine =
                                    "l_source := '" +
                                    filename.replaceAll("'", "''") + ":" + line + ":" + column + ":" + token + "';";
                                start = plsql.indexOf(sourceLine);
                                if (start > 0) {
                                    end = plsql.indexOf("l_source := ", start + sourceLine.length());
                                    if (end < 0) {
                                        end = plsql.length();
                                    }
                                    String code = plsql.substring(start + sourceLine.length(), end).trim();
                                    logMessage += "\n\nCalling:\n"+code;
                                }
                            }
                        }
                    }
                }
            } else if (message != null) {
                // filter out empty lines and lines only containing 'force_print'
                String cleaned = Arrays.stream(message.split("\n"))
                        .filter(s -> (s != null &&
                                        !s.isEmpty() &&
                                        !"force_print".equals(s.trim())))
                        .collect(Collectors.joining("\n"));


                syntaxError = new APEXLangSyntaxError(
                        0,
                        0,
                        cleaned,
                        0,
                        "",
                        0,
                        0,
                        "",
                        APEXLangSyntaxError.ErrorType.PLSQL_ERROR,
                        null);

                    logMessage = "\n"+syntaxError.getMsg();
            }
            if (logMessage.isEmpty() && message != null) {
                logMessage = "\n"+message;
            }
        }
        // A warning is logged on every call, even when exception is null.
        LOGGER.log(Level.WARNING, "Application Import failed"+logMessage);

        return syntaxError;
    }

    /**
     * Sorts components by tree (depth-first, pre-order traversal). The plsql generator methods
     * assume that parent declarations are output before child declarations. This method is used by the
     * transpile method.
     * @param components is the list of components to sort
     * @return the sorted list of components
     */
    public static Collection<Component> sortedComponents(Collection<Component> components) {
        // Root components are stored under the null key. Only components reachable from a root
        // through parents in the same collection are output; the others are left out.
        final Map<Component, List<Component>> nodeComponentMap = new HashMap<>();

        for (Component component : components) {
            Component parent = component.getParent();
            if (nodeComponentMap.get(parent) == null) {
                nodeComponentMap.put(parent, new ArrayList<>());
            }
            nodeComponentMap.get(parent).add(component);
        }

        final ArrayList<Component> sortedComponents = new ArrayList<>();

        final Component cursor = null;
        traverseComponents(cursor, nodeComponentMap, sortedComponents);

        return sortedComponents;
    }

    /**
     * This utility method implements a depth-first traversal of components.
     * @param cursor is the current parent component
     * @param nodeComponentMap is a mapping of parents to their children components
     * @param sortedComponents is the output structure
     */
    public static void traverseComponents(final Component cursor, final Map<Component, List<Component>> nodeComponentMap,
                                          final List<Component> sortedComponents)
    {
        final List<Component> levelComponents = nodeComponentMap.get(cursor);
        if (levelComponents == null) return;

        // sort components at this tree level
        Collections.sort(levelComponents);

        for (Component component : levelComponents) {
            sortedComponents.add(component);
            traverseComponents(component, nodeComponentMap, sortedComponents);
        }
    }

    /**
     * this private structure holds a LOB content chunk
     */
    private static class LobContentChunk {
        private final String content;
        /**
         * endOffset is the content offset after the last consumed character, and endLine is the
         * last table index written.
         */
        private final int endOffset;
        private final int endLine;

        private LobContentChunk(String content, int endOffset, int endLine) {
            this.content = content;
            this.endOffset = endOffset;
            this.endLine = endLine;
        }
    }

}
