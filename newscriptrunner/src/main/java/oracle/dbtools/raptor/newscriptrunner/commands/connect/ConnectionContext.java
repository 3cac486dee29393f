package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.ConnectorType;

/**
 * A session's service that tells how its current connection was made: the connect string, the
 * kind of connector, the command and the connector's property values (such as the saved name).
 */
public class ConnectionContext {

    static {
        ScriptRunnerContext.registerService(ConnectionContext.class, ctx -> new ConnectionContext());
    }

    private String currentConnectionSpec;
    private ConnectorType currentConnectorType;
    private ISQLCommand currentCommand;
    private final PropertyValues currentPropertyValues = new PropertyValues();

    /** The session's connection context. */
    public static ConnectionContext of(ScriptRunnerContext ctx) {
        return ctx.getService(ConnectionContext.class);
    }

    public String getCurrentConnectionSpec() {
        return currentConnectionSpec;
    }

    public void setCurrentConnectionSpec(String spec) {
        this.currentConnectionSpec = spec;
    }

    public void setCurrentConnectorType(ConnectorType type) {
        this.currentConnectorType = type;
    }

    public void setCurrentCommand(ISQLCommand cmd) {
        this.currentCommand = cmd;
    }

    public PropertyValues getCurrentPropertyValues() {
        return currentPropertyValues;
    }

    /** Forgets the connection (after DISCONNECT). */
    public void clear() {
        currentConnectionSpec = null;
        currentConnectorType = null;
        currentCommand = null;
        currentPropertyValues.values.clear();
    }

    /** Values of a connector's properties. */
    public static class PropertyValues {

        private final Map<Enum<?>, Object> values = new HashMap<>();

        public void setValueOf(Enum<?> property, Object value) {
            values.put(property, value);
        }

        public Object getValueOf(Enum<?> property) {
            return values.get(property);
        }
    }
}
