/*
 * Static helpers for file names and file text: cleaning a name, adding a missing extension,
 * writing a string to a file as UTF-8 and reading a class-path resource as UTF-8.
 */
package oracle.dbtools.extension.project.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import oracle.dbtools.extension.project.core.exceptions.CreateFileException;

import org.apache.commons.io.FileUtils;

public final class ProjectFileUtils {

    private ProjectFileUtils() {
    }

    /**
     * Keeps letters, digits, '.', '_' and '-'; every other character becomes '_'.
     */
    public static String sanitizeFileName(String name) {
        // Trims first, so outer spaces are dropped rather than turned into '_': " my file.sql "
        // gives "my_file.sql".
        return name.trim().replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static String addExtensionIfDoesNotExist(String name, String extension) {
        // The check ignores case, so "EMP.SQL" with ".sql" is kept as it is, while "emp" becomes
        // "emp.sql".
        return name.toLowerCase().endsWith(extension.toLowerCase()) ? name : name + extension;
    }

    public static void createFileWithContent(Path file, String content) throws CreateFileException {
        try {
            FileUtils.writeStringToFile(file.toFile(), content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Only the I/O message is carried on; the cause itself is not attached.
            throw new CreateFileException(e.getMessage());
        }
    }

    /**
     * The text of a class-path resource named by an absolute path.
     */
    public static String getResourcesFileContent(Path resource) throws IOException {
        // Backslashes from a Windows path become '/', the separator that class-path lookups need.
        String name = resource.toString().replace('\\', '/');
        try (InputStream in = ProjectFileUtils.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("Resource not found: " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
