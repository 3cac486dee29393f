package oracle.apexlang.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.FileLoader;

/**
 * Writes files taken from a zip into a folder.
 */
public class APEXLangFileWriter {

    /**
     * Writes the zip entries that match one of the regular expressions into outputPath, each under
     * its name without the prefix. In the application file the name, alias and parsingSchema
     * values are replaced by the overrides that are not null.
     */
    public static void writeStarterAppFilesFromZipInputStream(InputStream input, List<String> filters, String prefix,
            String outputPath, String appNameOverride, String appAliasOverride, String parsingSchemaOverride)
            throws IOException {
        if (input == null) {
            throw new IOException("starter app resource not found");
        }
        Map<String, APEXAppFile> files = new FileLoader().getFilesFromZipInputStream(input, filters);
        for (Map.Entry<String, APEXAppFile> entry : files.entrySet()) {
            String name = entry.getKey().substring(prefix.length()).replaceFirst("^/", "");
            String content = entry.getValue().getContentString();
            if (name.startsWith(APEXLangCompiler.APP_ROOT_COMPONENT_PATH + ".")) {
                content = override(content, "name", appNameOverride);
                content = override(content, "alias", appAliasOverride);
                content = override(content, "parsingSchema", parsingSchemaOverride);
            }
            Path target = Path.of(outputPath, name);
            Files.createDirectories(target.getParent());
            Files.writeString(target, content);
        }
    }

    private static String override(String content, String key, String value) {
        if (value == null) {
            return content;
        }
        Matcher m = Pattern.compile("(?m)^(\\s*" + key + "\\s*:).*$").matcher(content);
        return m.find() ? m.replaceFirst(Matcher.quoteReplacement(m.group(1) + " " + value)) : content;
    }
}
