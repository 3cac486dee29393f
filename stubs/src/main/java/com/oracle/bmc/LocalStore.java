// Stand-in for the OCI services' back end: the records of the stand-in clients, one JSON file per
// resource under <store>/<kind>/<id>.json. The store folder is the setting OCI_STORE (system property
// oci.store first), by default ~/.oci/store. A resource in Creating or Updating state becomes Active
// once OCI_STORE_DELAY seconds (default 0) have passed since its last change.
package com.oracle.bmc;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.oracle.bmc.model.BmcException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.UUID;

public final class LocalStore {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .enable(SerializationFeature.INDENT_OUTPUT);

    private LocalStore() {
    }

    public static String setting(String name, String fallback) {
        String value = System.getProperty(name.toLowerCase().replace('_', '.'));
        if (value == null) {
            value = System.getenv(name);
        }
        return value == null ? fallback : value;
    }

    private static Path dir() {
        return Paths.get(setting("OCI_STORE", System.getProperty("user.home") + "/.oci/store"));
    }

    private static Path file(String kind, String id) {
        if (id == null || id.isBlank() || id.contains("/")) {
            throw new BmcException(400, "Invalid id: " + id);
        }
        return dir().resolve(kind).resolve(id + ".json");
    }

    /** The record, or a 404 BmcException. */
    public static <T> T read(String kind, String id, Class<T> type) {
        Path file = file(kind, id);
        if (!Files.exists(file)) {
            throw new BmcException(404, kind + " " + id + " not found");
        }
        try {
            return MAPPER.readValue(file.toFile(), type);
        } catch (IOException e) {
            throw new BmcException(500, e.getMessage());
        }
    }

    public static void write(String kind, String id, Object record) {
        try {
            Path file = file(kind, id);
            Files.createDirectories(file.getParent());
            MAPPER.writeValue(file.toFile(), record);
        } catch (IOException e) {
            throw new BmcException(500, e.getMessage());
        }
    }

    public static String newId(String type) {
        return "ocid1." + type + ".oc1.." + UUID.randomUUID().toString().replace("-", "");
    }

    public static String now() {
        return Instant.now().toString();
    }

    /** Whether a change made at the given time has completed. */
    public static boolean settled(String timeUpdated) {
        long delay = Long.parseLong(setting("OCI_STORE_DELAY", "0"));
        return timeUpdated == null || !Instant.parse(timeUpdated).plusSeconds(delay).isAfter(Instant.now());
    }

    public static String toJson(Object record) {
        try {
            return MAPPER.writeValueAsString(record);
        } catch (IOException e) {
            return String.valueOf(e.getMessage());
        }
    }
}
