/*
 * Reads and writes the project's JSON settings file and answers typed lookups, with the file's
 * values taking precedence over built-in defaults. Each lookup rereads and parses the file at the
 * current working project root, so nothing is cached and a change on disk shows at once; an
 * unreadable file, or one whose top level is not an object, counts as empty. The getters turn a
 * node into a String, a Boolean or a list. setSetting keeps a value's form by checking the stored
 * or default node before writing, and create writes a fresh file; both replace the whole file with
 * indented JSON.
 */
package oracle.dbtools.extension.project.core.settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ProjectSettingsException;

/**
 * The project's settings: a JSON object of "name": value pairs in SETTINGS_FILE at the project
 * root. A key that the file lacks takes its value from DEFAULTS.
 */
public final class ProjectSettings {

    public static final String SETTINGS_FILE = "project.json";
    /**
     * INDENT_OUTPUT only affects writing: saved files are pretty-printed.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    /** The settings that init writes, with the values a new project starts with. */
    public static final Map<String, Object> DEFAULTS = new LinkedHashMap<>();
    static {
        // The LinkedHashMap keeps insertion order, so create and getSettings list the defaults in
        // this order.
        DEFAULTS.put("stage.generatedFormat", "xml");
        DEFAULTS.put("stage.substituteSchemas", false);
        DEFAULTS.put("stage.change.changeStyle", "single");
        DEFAULTS.put("stage.releaseIsolation", false);
        // The Java types of the defaults matter: a boolean or list default makes setSetting demand
        // true or false, or split on commas, for that key.
        DEFAULTS.put("stage.excludeObjects", List.of());
        DEFAULTS.put("export.setTransform.emitSchema", true);
    }

    private ProjectSettings() {
    }

    public static Path getSettingsFile(Path root) {
        return root.resolve(SETTINGS_FILE);
    }

    public static boolean isProject(Path root) {
        return Files.exists(getSettingsFile(root));
    }

    private static ObjectNode read(Path root) {
        Path file = getSettingsFile(root);
        try {
            if (Files.exists(file)) {
                JsonNode node = MAPPER.readTree(file.toFile());
                if (node instanceof ObjectNode) {
                    return (ObjectNode) node;
                }
            }
        } catch (IOException e) {
            // an unreadable file counts as empty
        }
        return MAPPER.createObjectNode();
    }

    private static JsonNode get(String key) {
        JsonNode node = read(ProjectConfig.getCurrentWorkingProjectRoot()).get(key);
        // A key set to JSON null also falls back to its default; a key found in neither place
        // gives null.
        if (node == null || node.isNull()) {
            Object def = DEFAULTS.get(key);
            return def == null ? null : MAPPER.valueToTree(def);
        }
        return node;
    }

    public static String getSettingAsString(String key) {
        JsonNode node = get(key);
        if (node == null) {
            return null;
        }
        // An array comes back joined by commas, so ["HR","SCOTT"] gives HR,SCOTT; any other node
        // gives its text, so the number 5 gives 5.
        return node.isArray() ? String.join(",", getSettingAsList(key)) : node.asText();
    }

    public static Boolean getSettingAsBoolean(String key) {
        JsonNode node = get(key);
        if (node == null) {
            return null;
        }
        // A JSON boolean is used as it is; any other value is true only when its trimmed text is
        // true in any case, so yes or 1 gives false.
        return node.isBoolean() ? node.booleanValue() : Boolean.valueOf(node.asText().trim());
    }

    /**
     * An array, or a text of comma-separated values; never null.
     */
    public static List<String> getSettingAsList(String key) {
        JsonNode node = get(key);
        List<String> list = new ArrayList<>();
        if (node == null) {
            return list;
        }
        if (node.isArray()) {
            node.forEach(n -> list.add(n.asText()));
        } else {
            // A text value is split on commas with blanks dropped, so " HR, ,SCOTT" gives [HR,
            // SCOTT].
            Arrays.stream(node.asText().split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(list::add);
        }
        return list;
    }

    /** Every setting in force, the file's values over the defaults. */
    public static Map<String, String> getSettings(Path root) {
        Map<String, String> all = new LinkedHashMap<>();
        // Defaults go in first, so the file's entries overwrite them and keys found only in the
        // file are appended after them.
        DEFAULTS.forEach((k, v) -> all.put(k, text(MAPPER.valueToTree(v))));
        read(root).fields().forEachRemaining(e -> all.put(e.getKey(), text(e.getValue())));
        return all;
    }

    private static String text(JsonNode node) {
        // Objects and arrays are kept as their JSON text, so ["HR"] stays as ["HR"] rather than
        // becoming an empty string.
        return node.isValueNode() ? node.asText() : node.toString();
    }

    /**
     * Stores a value in the form the setting has: true/false for a boolean, a list of the
     * comma-separated values for a list, the text otherwise.
     */
    public static void setSetting(Path root, String key, String value) throws ProjectSettingsException {
        ObjectNode settings = read(root);
        // The stored node, or else the default, decides the form of the new value; a key found in
        // neither place is stored as text.
        JsonNode current = settings.has(key) ? settings.get(key) : (DEFAULTS.containsKey(key) ? MAPPER.valueToTree(DEFAULTS.get(key)) : null);
        if (current != null && current.isBoolean()) {
            // Case is ignored, so TRUE is accepted and stored as true; any other word throws
            // before the file is touched.
            if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                throw new ProjectSettingsException("Setting " + key + " takes true or false, not " + value);
            }
            settings.put(key, Boolean.parseBoolean(value.toLowerCase()));
        } else if (current != null && current.isArray()) {
            // putArray replaces the old value with a new array, so "HR, SCOTT" becomes
            // ["HR","SCOTT"] and an empty value gives an empty array.
            ArrayNode list = settings.putArray(key);
            Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(list::add);
        } else {
            // A key whose current value is a number or an object is stored here as a string.
            settings.put(key, value);
        }
        write(root, settings);
    }

    /**
     * Writes a new settings file: the name, the schemas and the defaults.
     */
    public static void create(Path root, String name, List<String> schemas) throws ProjectSettingsException {
        ObjectNode settings = MAPPER.createObjectNode();
        settings.put("name", name);
        ArrayNode list = settings.putArray("schemas");
        schemas.forEach(list::add);
        // Every default is written out, so a new file holds all keys of DEFAULTS after the name
        // and the schemas.
        DEFAULTS.forEach((k, v) -> settings.set(k, MAPPER.valueToTree(v)));
        write(root, settings);
    }

    private static void write(Path root, ObjectNode settings) throws ProjectSettingsException {
        try {
            // Writes the whole object at once, replacing the file; an I/O failure is rethrown with
            // only its message.
            MAPPER.writeValue(getSettingsFile(root).toFile(), settings);
        } catch (IOException e) {
            throw new ProjectSettingsException(e.getMessage());
        }
    }
}
