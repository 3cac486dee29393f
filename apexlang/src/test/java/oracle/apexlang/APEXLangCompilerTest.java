/*
 * Exercises the compiler end to end. It covers compiling from a folder, a zip, a string and a
 * single file, and the PL/SQL text produced. It also checks error and warning positions, mapping
 * of import errors back to the source, editor suggestions and references, deployment overrides,
 * the starter app, file path sorting and altered metametadata. Most tests build a two-file app
 * with app(), compile it with the shared instance and assert substrings of the output. Tests that
 * alter metametadata parse a new copy and compile it with customCompiler, so their changes stay on
 * that copy.
 */
package oracle.apexlang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangDataType;
import oracle.apexlang.core.APEXLangDataTypeFactory;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangSyntaxError.ErrorType;
import oracle.apexlang.core.APEXLangValidationException;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.DeploymentFileProperty;
import oracle.apexlang.core.DeploymentValue;
import oracle.apexlang.core.FilePathComponentType;
import oracle.apexlang.core.Location;
import oracle.apexlang.core.SortedFilePaths;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.MetametadataParser;
import oracle.apexlang.metametadata.Property;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

class APEXLangCompilerTest {

    /**
     * Written as application.apx by every app() map. The name and alias are asserted in
     * compilesAFolder.
     */
    static final String APP = "application (\n    name: Demo App\n    alias: demo\n)\n";
    static final String PAGE = """
            page 1 (
                name: Home
                region "Welcome" (
                    type: staticContent
                    source:
                        ```html
                        <p>Hello</p>
                        ```
                    appearance {
                        showTitle: false
                    }
                    item P1_NAME (
                        label: Your name
                    )
                )
                dynamicAction "Refresh" (
                    event: region/staticContent/refresh
                    region: @Welcome
                )
            )
            """;

    /**
     * One shared instance, used by every test except those that build a custom compiler.
     */
    final APEXLangCompiler compiler = APEXLangCompiler.getInstance();

    /**
     * Returns a new mutable map on each call so tests can add or rename files. The name p1_home
     * matches page 1; a mismatched number produces the FILENAME_MISMATCH warning checked below.
     */
    static Map<String, APEXAppFile> app(String page) {
        Map<String, APEXAppFile> files = new HashMap<>();
        files.put("application.apx", new APEXAppFile(APP));
        files.put("pages/p1_home.apx", new APEXAppFile(page));
        return files;
    }

    static void assertNoErrors(APEXLangCompilationResult result) {
        // Compares the errors as a list of strings, so a failure prints every message instead of
        // just a count.
        assertEquals(List.of(), List.of(result.getErrors()).stream().map(Object::toString).toList());
    }

    @Test
    void compilesAFolder(@TempDir Path dir) throws Exception {
        // The pages folder has to exist before a file can be written into it.
        Files.createDirectories(dir.resolve("pages"));
        Files.writeString(dir.resolve("application.apx"), APP);
        Files.writeString(dir.resolve("pages/p1_home.apx"), PAGE);
        APEXLangCompilationResult result = compiler.compile(new FileLoader().loadAPEXLangSourceFiles(dir.toString()));
        assertNoErrors(result);
        String plsql = result.getPlsqlOutput();
        assertTrue(plsql.startsWith("set define off"), plsql);
        assertTrue(plsql.contains("p_name => 'Demo App'"), plsql);
        assertTrue(plsql.contains("demo_api.create_region(p_page_id => '1'"), plsql);
        assertTrue(plsql.contains("p_type => 'NATIVE_STATIC_CONTENT'"), plsql);
        // The value false is expected as 'N'. The fenced html keeps only its inner text as the
        // source.
        assertTrue(plsql.contains("p_show_title => 'N'") && plsql.contains("p_source => '<p>Hello</p>'"), plsql);
        assertTrue(plsql.contains("demo_api.create_item(p_region => 'Welcome'"), plsql);
        // The event path region/staticContent/refresh is expected in the output as
        // 'NATIVE_STATIC_CONTENT|NATIVE_REGION|refresh'.
        assertTrue(plsql.contains("p_event => 'NATIVE_STATIC_CONTENT|NATIVE_REGION|refresh'"), plsql);
        assertTrue(plsql.contains("p_region => 'Welcome'"), plsql);
        assertTrue(plsql.contains("begin\ndemo_api.import_end;\nend;\n/"), plsql);

        // the compile that takes a context reads config.json into the import statement
        Files.writeString(dir.resolve("config.json"), "{\"app_id\": 100, \"workspace_id\": 10}");
        // Reloads the folder so the new config.json is part of the file map passed to
        // getCompilerContext.
        Map<String, APEXAppFile> files = new FileLoader().loadAPEXLangSourceFiles(dir.toString());
        plsql = compiler.compile(files, compiler.getCompilerContext(files)).getPlsqlOutput();
        assertTrue(plsql.contains("demo_api.import_begin(p_app_id => 100, p_workspace_id => 10,"), plsql);
    }

    /**
     * Puts every map key under the given folder prefix, so tests can check that an app under a top
     * folder compiles.
     */
    static ByteArrayInputStream zip(String folder, Map<String, APEXAppFile> files) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, APEXAppFile> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(folder + file.getKey()));
                zip.write(file.getValue().getContentBytes());
            }
        }
        // Read only after the try block, because closing the ZipOutputStream writes the end of the
        // archive.
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    void compilesAZip() throws Exception {
        // The app sits under demo/ inside the zip and still compiles.
        APEXLangCompilationResult result = compiler.compile(zip("demo/", app(PAGE)));
        assertNoErrors(result);
        assertTrue(result.getPlsqlOutput().contains("demo_api.create_page("));
    }

    /**
     * Region plugin with one event named flip. It is stored under
     * shared-components/plugins/region/card/, and the region's type plugin/card and the event
     * region/plugin-card/flip refer to it.
     */
    static final String CARD_PLUGIN = "plugin card (\n    type: region\n    internalName: CARD\n    event flip (\n        value: flip\n    )\n)\n";

    @Test
    void compilesAZipInATopFolderWithItsOwnPlugin() throws Exception {
        Map<String, APEXAppFile> files = app("page 1 (\n    name: Home\n    region Cards (\n        type: plugin/card\n    )\n"
                + "    dynamicAction Flip (\n        event: region/plugin-card/flip\n        region: @Cards\n    )\n)\n");
        files.put("shared-components/plugins/region/card/plugin.apx", new APEXAppFile(CARD_PLUGIN));
        APEXLangCompilationResult result = compiler.compile(zip("app/", files));
        assertNoErrors(result);
        // The map compile and the zip compile must match once the quoted "app/" prefix is
        // stripped. Only the quoted file paths may differ.
        assertEquals(compiler.compile(files).getPlsqlOutput(), result.getPlsqlOutput().replace("'app/", "'"));
    }

    @Test
    void compilesAStringAndASingleFile() {
        // One file holding the whole app, with the page nested inside the application.
        String source = "application (\n  name: One\n  page 1 (\n    name: Home\n  )\n)\n";
        APEXLangCompilationResult fromString = compiler.compile(source);
        assertNoErrors(fromString);
        assertTrue(fromString.getPlsqlOutput().contains("p_id => 1"));
        APEXLangCompilationResult fromFile = compiler.compile(new APEXAppFile(source));
        assertNoErrors(fromFile);
        // The two components are the application and its page.
        assertEquals(2, fromFile.getComponentsParameters().size());
    }

    @Test
    void reportsErrorsWithFileLineAndColumn() {
        // A missing required name is reported at the page's own start, 1:0.
        APEXLangSyntaxError missing = compiler.compile(app("page 1 (\n    alias: home\n)\n")).getErrors()[0];
        assertEquals(ErrorType.MISSING_REQUIRED_PROPERTY, missing.getErrorType());
        assertEquals("pages/p1_home.apx:1:0", missing.getFilename() + ":" + missing.getLine() + ":" + missing.getColumn());

        APEXLangSyntaxError unknown = compiler.compile(app("page 1 (\n    name: Home\n    colour: red\n)\n")).getErrors()[0];
        assertEquals(ErrorType.INVALID_PROPERTY, unknown.getErrorType());
        assertEquals("pages/p1_home.apx:3:4", unknown.getFilename() + ":" + unknown.getLine() + ":" + unknown.getColumn());

        // In "    region ( % )" the four spaces and "region" take columns 0 to 9, a space and "("
        // take 10 and 11, and "%" falls at column 13.
        APEXLangSyntaxError syntax = compiler.compile(app("page 1 (\n    name: Home\n    region ( % )\n)\n")).getErrors()[0];
        assertEquals(ErrorType.SYNTAX, syntax.getErrorType());
        assertEquals("pages/p1_home.apx:3:13", syntax.getFilename() + ":" + syntax.getLine() + ":" + syntax.getColumn());

        Map<String, APEXAppFile> files = new HashMap<>();
        files.put("application.apx", new APEXAppFile(APP));
        // The file name says page 2 but the file declares page 1.
        files.put("pages/p2_home.apx", new APEXAppFile("page 1 (\n    name: Home\n)\n"));
        APEXLangCompilationResult badName = compiler.compile(files);
        // The mismatch only produces a warning, so the error list stays empty.
        assertNoErrors(badName);
        APEXLangWarning warning = badName.getWarnings()[0];
        assertEquals(APEXLangWarning.WarningType.FILENAME_MISMATCH, warning.getWarningType());
        assertEquals(APEXLangCompiler.PAGE_NUMBER_DOES_NOT_MATCH, warning.getMsg());
        assertEquals("pages/p2_home.apx:1:0", warning.getFilename() + ":" + warning.getLine() + ":" + warning.getColumn());
    }

    @Test
    void quotesFilenamesAndIdentifiersAsPlSqlLiterals() {
        Map<String, APEXAppFile> files = app(PAGE);
        // Renames the page file so its path contains a quote, which has to be doubled inside the
        // PL/SQL literal.
        files.put("pages/p1_o'neil.apx", files.remove("pages/p1_home.apx"));
        APEXLangCompilationResult result = compiler.compile(files);
        assertNoErrors(result);
        // l_source has the form path:line:column:token, here for the region at 3:4.
        assertTrue(result.getPlsqlOutput().contains("l_source := 'pages/p1_o''neil.apx:3:4:region';"), result.getPlsqlOutput());
        // the application type has no reference constraint, so it has no identifier
        Component application = result.getComponentsParameters().stream()
                .filter(c -> "1000".equals(c.getTypeId())).findFirst().orElseThrow();
        // The application component gets the empty string as its identifier.
        assertEquals("", application.getExternalIdentifierPLSQL());
    }

    @Test
    void acceptsOnlyDatesAndNumbersThatThePlSqlKeeps() throws Exception {
        // A local date-time with seconds is accepted and emitted as to_date with a matching format
        // mask.
        APEXLangDataType date = APEXLangDataTypeFactory.createDataType("2011-12-03T10:15:30", "datetime", null, ":value");
        date.validate(null, null);
        assertEquals("to_date('2011-12-03T10:15:30', 'YYYY-MM-DD\"T\"HH24:MI:SS')", date.toPlSql());
        // A zone marker, an offset and fractional seconds are each rejected by validate.
        for (String value : List.of("2011-12-03T10:15:30Z", "2011-12-03T10:15:30+01:00", "2011-12-03T10:15:30.5")) {
            assertThrows(APEXLangValidationException.class,
                    () -> APEXLangDataTypeFactory.createDataType(value, "datetime", null, ":value").validate(null, null), value);
        }
        // Exponent notation is written out in full: 3e9 becomes 3000000000.
        assertEquals("3000000000", APEXLangDataTypeFactory.createDataType("3e9", "number", "number", ":value").toPlSql());
        // validate runs here with an empty Property and rejects 1e400.
        assertThrows(APEXLangValidationException.class,
                () -> APEXLangDataTypeFactory.createDataType("1e400", "number", null, ":value").validate(new Property(), null));
    }

    @Test
    void streamsThePlSqlInBlocks() throws Exception {
        // processPlSqlOutput hands each block to the consumer. This app yields exactly two: the
        // main declare block and a final block that only calls import_end.
        List<String> blocks = new ArrayList<>();
        compiler.compile(app(PAGE)).processPlSqlOutput(blocks::add);
        assertEquals(2, blocks.size());
        assertTrue(blocks.get(0).startsWith("declare\n") && blocks.get(0).endsWith("end;"));
        assertTrue(blocks.get(0).contains("l_source := 'pages/p1_home.apx:3:4:region';"));
        assertEquals("\nbegin\ndemo_api.import_end;\nend;", blocks.get(1));
    }

    @Test
    void mapsAnImportErrorBackToTheSource() {
        String plsql = compiler.compile(app(PAGE)).getPlsqlOutput();
        // The database message carries JSON between two <<IMPORT-ERROR>> markers.
        // processImportError takes the filename, line, column and inner error from it.
        Exception failure = new Exception("ORA-20999: <<IMPORT-ERROR>>{\n\"filename\":\"pages/p1_home.apx\",\"line\":3,"
                + "\"column\":4,\"token\":\"region\",\n\"error\":\"ORA-01400: cannot insert NULL\",\n\"stack\":[]}<<IMPORT-ERROR>>");
        APEXLangSyntaxError error = APEXLangCompiler.processImportError(failure, plsql);
        assertEquals(ErrorType.PLSQL_ERROR, error.getErrorType());
        assertEquals("pages/p1_home.apx:3:4", error.getFilename() + ":" + error.getLine() + ":" + error.getColumn());
        assertEquals("ORA-01400: cannot insert NULL", error.getMsg());
    }

    @Test
    void suggestsValuesAtAnOffset() {
        Map<String, APEXAppFile> files = app(PAGE);
        // Compiles with the same context before asking for suggestions, passing null for the
        // deployment values.
        APEXLangCompilerContext ctx = compiler.getCompilerContext(files);
        compiler.compile(files, null, ctx);
        // The offset points just past "showTitle: ", where the value goes. The suggestions come
        // back in the order true, false.
        int offset = PAGE.indexOf("showTitle: ") + "showTitle: ".length();
        List<APEXLangSuggestion> suggestions = compiler.getSuggestions(ctx, "pages/p1_home.apx", offset);
        assertEquals(List.of("true", "false"), suggestions.stream().map(APEXLangSuggestion::getValue).toList());
    }

    @Test
    void suggestsChildComponentsWithoutChangingTheSource() {
        Map<String, APEXAppFile> files = app(PAGE);
        APEXLangCompilerContext ctx = compiler.getCompilerContext(files);
        compiler.compile(files, null, ctx);
        // The offset is the start of the item's line. Suggestions there include the item child
        // type, and the check below shows the stored file text is left unchanged.
        List<APEXLangSuggestion> suggestions = compiler.getSuggestions(ctx, "pages/p1_home.apx", PAGE.indexOf("        item P1_NAME"));
        assertTrue(suggestions.stream().anyMatch(s -> s.getValue().equals("item")), suggestions.toString());
        assertEquals(PAGE, files.get("pages/p1_home.apx").getContentString());
    }

    @Test
    void listsAndLocatesReferences() {
        Map<String, APEXAppFile> files = app(PAGE);
        APEXLangCompilerContext ctx = compiler.getCompilerContext(files);
        APEXLangCompilationResult result = compiler.compile(files, null, ctx);
        Component action = result.getComponentsParameters().stream()
                .filter(c -> "1004".equals(c.getTypeId())).findFirst().orElseThrow();
        // The source writes @Welcome, but the available reference is listed as @WELCOME.
        assertEquals(List.of("@WELCOME"), compiler.getAvailableReferences("14", action, ctx));
        Location location = compiler.getReferenceLocation("14", action, ctx, "@WELCOME");
        assertEquals("pages/p1_home.apx:3", location.getFile() + ":" + location.getPosition().getLine());
        assertEquals("WELCOME", location.getComponent().getExternalIdentifier());
    }

    @Test
    void overridesADeploymentProperty() {
        List<DeploymentFileProperty> properties = compiler.getDeploymentFileProperties();
        // Exactly one property is open to deployment overrides, with id 11.
        assertEquals(1, properties.size());
        assertEquals("11", properties.get(0).getPropertyId());
        // Overrides are keyed by typeId:propertyId, here application type 1000 and property 11.
        // The map is copied into a HashMap so the compiler gets a mutable map.
        Map<String, DeploymentValue> deployment = new HashMap<>(Map.of("1000:11", new DeploymentValue("PROD")));
        APEXLangCompilationResult result = compiler.compile(app(PAGE), deployment);
        assertNoErrors(result);
        assertTrue(result.getPlsqlOutput().contains("p_parsing_schema => 'PROD'"));
        // The same value in lower case is rejected with DEPLOYMENT_OVERRIDE_ERROR.
        deployment = new HashMap<>(Map.of("1000:11", new DeploymentValue("prod")));
        assertEquals(ErrorType.DEPLOYMENT_OVERRIDE_ERROR, compiler.compile(app(PAGE), deployment).getErrors()[0].getErrorType());
    }

    @Test
    void writesAndCompilesTheStarterApp(@TempDir Path dir) throws Exception {
        // Writes the "default" starter app, including config.json, with the given name, alias and
        // schema. The folder is then compiled like any other.
        APEXLangCompiler.writeStarterAppFiles("default", dir.toString(), "My App", "myapp", "SCHEMA1");
        assertTrue(Files.exists(dir.resolve("config.json")));
        APEXLangCompilationResult result = compiler.compile(new FileLoader().loadAPEXLangSourceFiles(dir.toString()));
        assertNoErrors(result);
        String plsql = result.getPlsqlOutput();
        assertTrue(plsql.contains("p_name => 'My App'") && plsql.contains("p_alias => 'myapp'")
                && plsql.contains("p_parsing_schema => 'SCHEMA1'"), plsql);
    }

    @Test
    void sortsFilePathsParentsFirst() {
        Metametadata mmd = compiler.getMetametadata();
        // notes.apx matches no component type's path. One root and three identified files out of
        // four are expected.
        SortedFilePaths.SortedFilePathsResult sorted = SortedFilePaths.createSortedFilePathsFromList(
                List.of("pages/p1.apx", "notes.apx", "shared-components/plugins/region/card/plugin.apx", "application.apx"),
                mmd, FilePathComponentType.loadFilenameComponentTypeMap(mmd), "", null);
        assertEquals(1, sorted.getSortedFilePaths().size());
        SortedFilePaths root = sorted.getSortedFilePaths().get(0);
        assertEquals("application.apx", root.getFilePath());
        // The plugin file is ordered before the page among the application's children.
        assertEquals(List.of("shared-components/plugins/region/card/plugin.apx", "pages/p1.apx"),
                root.getChildrenFiles().stream().map(SortedFilePaths::getFilePath).toList());
        assertEquals(3, sorted.getFilesIdentified().size());
    }

    // a compiler of its own over a fresh copy of the metametadata, with no native plugins or central themes
    static APEXLangCompiler customCompiler(Metametadata mmd) {
        return APEXLangCompiler.getCustomInstance(mmd, Map.of(), null);
    }

    @Test
    void acceptsThePluginSelectorPropertyAndCompilesWithoutAPluginLoader() {
        Metametadata mmd = new MetametadataParser("apexlang.zip").getMetametadata();
        ComponentType region = mmd.getComponentTypes().get("1002");
        // the plugin selector names the region's property by the very key the type's properties use
        region.getPlugin().setPropertyId(region.getProperties().keySet().stream().filter("12"::equals).findFirst().orElseThrow());
        Map<String, APEXAppFile> files = app("page 1 (\n    name: Home\n    region Cards (\n        type: plugin/card\n    )\n"
                + "    dynamicAction Remote (\n        event: click\n        region: @/other/Cards\n    )\n)\n");
        files.put("shared-components/plugins/region/card/plugin.apx", new APEXAppFile(CARD_PLUGIN));
        // a reference into another application, also where the region list is workspace wide
        ComponentType.ComponentProperty regionReference = mmd.getComponentTypes().get("1004").getProperties().get("14");
        // Sets the reference's hierarchy to the application type 1000 and then the region type
        // 1002, so that @/other/Cards, a reference into another application, is accepted.
        regionReference.getLov().setHierarchyComponentTypeIds(new String[] {"1000", "1002"});
        // Runs once with no scope and once with WORKSPACE, each time with a new custom compiler
        // built over the altered metametadata.
        for (ComponentType.LOVScope scope : new ComponentType.LOVScope[] {null, ComponentType.LOVScope.WORKSPACE}) {
            regionReference.getLov().setScope(scope);
            APEXLangCompilationResult result = customCompiler(mmd).compile(files);
            assertNoErrors(result);
            String plsql = result.getPlsqlOutput();
            // The plain event click is passed through unchanged as 'click'.
            assertTrue(plsql.contains("p_type => 'PLUGIN_CARD'") && plsql.contains("p_event => 'click'"), plsql);
        }
    }

    @Test
    void turnsEachUnclaimedStaticFileIntoOneComponent() throws Exception {
        Metametadata mmd = new MetametadataParser("apexlang.zip").getMetametadata();
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The first %s takes the file path and the second takes optional extra JSON such as a
        // parent. %%parameters%% becomes %parameters% after formatted.
        String fileType = """
                { "name": { "singular": "file", "plural": "files" }, "insertOrder": 11, "filePath": "%s", %s
                  "externalFile": { "path": "files/", "fileNamePropertyId": "1", "mimeTypePropertyId": "7",
                                    "fileCharacterSetPropertyId": "24", "fileContentPropertyId": "5" },
                  "api": { "expression": "demo_api.create_file(%%parameters%%);" },
                  "properties": { "1": { "apiParameter": { "expression": "p_file_name => :value" } },
                                  "5": {}, "7": {}, "24": {} } }
                """;
        // one type of file with no parent, and one whose files sit beside each page
        mmd.getComponentTypes().put("1300", mapper.readValue(fileType.formatted("static-files/", ""), ComponentType.class));
        // Type 1301 has the page type 1001 as its parent, so its files are looked for in files/
        // beside the pages.
        mmd.getComponentTypes().put("1301", mapper.readValue(fileType.formatted("files/", "\"parent\": { \"componentTypeId\": \"1001\" },"), ComponentType.class));
        Map<String, APEXAppFile> files = app("page 1 (\n    name: Home\n)\n");
        // The second page has no files. The single 1301 component expected shows the per-page type
        // yields components only for files that exist, not one per page.
        files.put("pages/p2_second.apx", new APEXAppFile("page 2 (\n    name: Second\n)\n"));
        files.put("static-files/logo.txt", new APEXAppFile("logo"));
        files.put("pages/files/notes.txt", new APEXAppFile("notes"));
        APEXLangCompilationResult result = customCompiler(mmd).compile(files);
        // Each static file becomes exactly one component. The ids are sorted so the result does
        // not depend on map order.
        assertEquals(List.of("1300:static-files/logo.txt", "1301:pages/files/notes.txt"), result.getComponentsParameters().stream()
                .filter(c -> c.getTypeId().startsWith("13")).map(c -> c.getTypeId() + ":" + c.getExternalFilePath()).sorted().toList());
    }
}
