/*
 * Parses the JSON that follows the snapshot marker of an exported file into its fields: hash,
 * type, name, schema name and SXML text as strings, and dependentObjects as a raw JSON node.
 */
package oracle.dbtools.extension.project.commands.stage.objectclasses;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Getter;

import oracle.dbtools.extension.project.commands.stage.StageHelpers;

/**
 * The snapshot line that ends an exported file: the marker and a JSON object, e.g.
 * -- sqlcl_snapshot {"hash":"…","type":"TABLE","name":"EMP","schemaName":"HR"}
 */
@Getter
public class SrcSnapShot {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String hash;
    private String type;
    private String name;
    private String schemaName;
    private String sxml;
    private JsonNode dependentObjects;

    /** Null when the text has no snapshot line or its JSON does not parse. */
    public static SrcSnapShot loadSnapShot(String fileText) {
        if (fileText == null) {
            return null;
        }
        int mark = fileText.indexOf(StageHelpers.MARK);
        if (mark < 0) {
            return null;
        }
        // The first brace after the marker opens the JSON, and anything between the marker and
        // that brace is skipped.
        int start = fileText.indexOf('{', mark);
        if (start < 0) {
            return null;
        }
        try {
            // Only the text from the brace on is parsed; a malformed object, or any other failure
            // while reading it, yields null rather than an exception.
            JsonNode json = MAPPER.readerFor(JsonNode.class).readValue(fileText.substring(start));
            SrcSnapShot snap = new SrcSnapShot();
            snap.hash = text(json, "hash");
            snap.type = text(json, "type");
            snap.name = text(json, "name");
            snap.schemaName = text(json, "schemaName");
            snap.sxml = text(json, "sxml");
            snap.dependentObjects = json.get("dependentObjects");
            return snap;
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(JsonNode json, String key) {
        JsonNode n = json.get(key);
        // A missing key or a JSON null gives null; any other value, a number included, comes back
        // as its text.
        return n == null || n.isNull() ? null : n.asText();
    }
}
