package oracle.dbtools.core.collections;

import java.util.Properties;
import java.util.Set;

/**
 * Read-only named settings, such as those of a saved connection.
 */
public final class ConfigurationProperties {

    private final Properties properties;

    public ConfigurationProperties(Properties properties) {
        this.properties = properties;
    }

    /** The value, or null when it isn't set. */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public Set<String> keys() {
        return properties.stringPropertyNames();
    }
}
