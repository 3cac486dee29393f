package oracle.dbtools.core.connections.storage;

import java.util.Properties;

import oracle.dbtools.core.collections.ConfigurationProperties;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * A saved connection: its name, its settings (connectionString, userName, role) and, in its
 * wallet, its password.
 */
public final class ConnectionDefinition {

    public static final String CONNECTION_STRING = "connectionString";
    public static final String USER_NAME = "userName";
    public static final String PASSWORD = "password";
    public static final String ROLE = "role";

    private final String name;
    private final Properties properties;

    public ConnectionDefinition(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    /** The settings, without the password. */
    public ConfigurationProperties getDbtoolsProperties() {
        Properties p = new Properties();
        p.putAll(properties);
        p.remove(PASSWORD);
        return new ConfigurationProperties(p);
    }

    public Wallet getWallet() {
        return new Wallet();
    }

    /** The secrets of the saved connection. */
    public final class Wallet {

        public TextSecret getPassword() {
            return TextSecret.of(properties.getProperty(PASSWORD, "").toCharArray());
        }
    }
}
