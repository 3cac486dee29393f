package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * What a connector is given: the session and the connect text (user/password@identifier [AS role]).
 */
public class ConnectorArgs {

    private final ScriptRunnerContext context;
    private final String spec;

    public ConnectorArgs(ScriptRunnerContext context, String spec) {
        this.context = context;
        this.spec = spec;
    }

    public ScriptRunnerContext getContext() {
        return context;
    }

    public String getSpec() {
        return spec;
    }
}
