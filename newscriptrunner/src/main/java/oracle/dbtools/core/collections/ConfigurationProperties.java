package oracle.dbtools.core.collections;

import java.util.Properties;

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
}
