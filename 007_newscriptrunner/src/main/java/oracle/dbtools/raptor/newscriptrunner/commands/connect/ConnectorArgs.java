package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.Properties;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * What a connector is given: the session, the connect text (user/password@identifier [AS role])
 * and the connection properties to add.
 */
public class ConnectorArgs {

    private final ScriptRunnerContext context;
    private final String spec;
    private final Properties properties;

    public ConnectorArgs(ScriptRunnerContext context, String spec, Properties properties) {
        this.context = context;
        this.spec = spec;
        this.properties = properties == null ? new Properties() : properties;
    }

    public ScriptRunnerContext getContext() {
        return context;
    }

    public String getSpec() {
        return spec;
    }

    public Properties getProperties() {
        return properties;
    }
}
