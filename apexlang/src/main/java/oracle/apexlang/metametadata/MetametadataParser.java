/*
 * Loads the metametadata from a zip on the class path. getMetametadata scans the entries for
 * APEXLangCompiler.metaMetaDataFilePath and deserializes it with Jackson. complete then copies
 * names that the JSON gives only by id. Each call reopens the resource and builds a new
 * Metametadata object, so callers may change their copy.
 */
package oracle.apexlang.metametadata;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.apexlang.APEXLangCompiler;

/**
 * Reads the metametadata JSON out of a zip resource on the class path and fills the names that
 * the JSON gives only by id (group names, and each component property's name and group).
 */
public class MetametadataParser {
    private final String zipResource;

    public MetametadataParser(String zipResource) {
        this.zipResource = zipResource;
    }

    public Metametadata getMetametadata() {
        try (InputStream in = MetametadataParser.class.getClassLoader().getResourceAsStream(zipResource)) {
            // getResourceAsStream yields null rather than throwing when the resource is absent.
            if (in == null) {
                throw new IllegalStateException("APEXlang resource not found on the class path: " + zipResource);
            }
            ZipInputStream zip = new ZipInputStream(in);
            // Stops at the first entry with the expected name; later entries are never read.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (entry.getName().equals(APEXLangCompiler.metaMetaDataFilePath)) {
                    // Ignoring unknown JSON fields lets the file carry fields these classes do not
                    // model.
                    ObjectMapper mapper = new ObjectMapper()
                            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    // readAllBytes on a ZipInputStream reads only the current entry's data.
                    return complete(mapper.readValue(zip.readAllBytes(), Metametadata.class));
                }
            }
            throw new IllegalStateException(APEXLangCompiler.metaMetaDataFilePath + " not found in " + zipResource);
        } catch (IOException e) {
            // Wrapped as unchecked so the method declares no exception.
            throw new UncheckedIOException(e);
        }
    }

    private static Metametadata complete(Metametadata mmd) {
        Map<String, Group> groups = mmd.getGroups();
        // First pass sets each property's groupName. The second pass falls back on it, so this
        // loop must run first. An id absent from groups leaves groupName unset.
        for (Property property : mmd.getProperties().values()) {
            Group group = property.getGroupId() == null ? null : groups.get(property.getGroupId());
            if (group != null) {
                property.setGroupName(group.getName());
            }
        }
        for (ComponentType componentType : mmd.getComponentTypes().values()) {
            if (componentType.getProperties() == null) {
                continue;
            }
            // Each key of a type's properties map is a property id into mmd.getProperties(). Keys
            // with no matching property are skipped untouched.
            for (Map.Entry<String, ComponentType.ComponentProperty> entry : componentType.getProperties().entrySet()) {
                Property property = mmd.getProperties().get(entry.getKey());
                ComponentType.ComponentProperty componentProperty = entry.getValue();
                if (property == null) {
                    continue;
                }
                componentProperty.setPropertyName(property.getName());
                // A group id set on the component property takes precedence. Only a missing one is
                // inherited from the property.
                if (componentProperty.getGroupId() == null) {
                    componentProperty.setGroupId(property.getGroupId());
                }
                Group group = groups.get(componentProperty.getGroupId());
                // For example, a component property without its own group, whose property has
                // groupId "g1", inherits "g1" and gets that group's name. If the resolved id is
                // not in groups, it takes the property's groupName from the first pass.
                componentProperty.setGroupName(group != null ? group.getName() : property.getGroupName());
            }
        }
        return mmd;
    }
}
