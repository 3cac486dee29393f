package oracle.dbtools.raptor.newscriptrunner;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

/**
 * The state of one shell session: its properties, services, connections, output and feedback.
 * The context a thread works in is its current context.
 */
public class ScriptRunnerContext implements Cloneable {

    private static final ThreadLocal<ScriptRunnerContext> CURRENT = new InheritableThreadLocal<>();

    /** Makes a context's service the first time it is asked for. */
    private static final Map<Class<?>, Function<ScriptRunnerContext, ?>> SERVICE_FACTORIES = new ConcurrentHashMap<>();

    /** The folder that relative file names (@file, STORE) start from; cd sets it. */
    public static final String CWD = "script.runner.cwd";

    /** The property of the feedback code (-1 ON, -2 OFF, -3 ONLY, n): the FEEDBACK setting's path. */
    private static final String FEEDBACK = "feedback";

    /** The property of the SQL_ID flag of feedback: the FEEDBACK.SQL_ID setting's path. */
    private static final String FEEDBACK_SQLID = "feedback.sql_id";

    static {
        registerService(Settings.class, Settings::of);
    }

    private Map<String, Object> properties = new HashMap<>();
    private Map<Class<?>, Object> services = new HashMap<>();
    private Connection currentConnection;
    private PrintWriter out;
    private OutputStream outputStream;
    private boolean commandLine;
    private Integer exitCode;

    public ScriptRunnerContext() {
        setOutputStream(System.out);
        properties.put("script.runner.setlinesize", 80);
        properties.put(FEEDBACK, -1);
    }

    public static ScriptRunnerContext getCurrentContext() {
        return CURRENT.get();
    }

    public static void setCurrentContext(ScriptRunnerContext ctx) {
        CURRENT.set(ctx);
    }

    /** Registers how the contexts make a service of the given class. */
    public static <T> void registerService(Class<T> type, Function<ScriptRunnerContext, ? extends T> factory) {
        SERVICE_FACTORIES.put(type, factory);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getService(Class<T> type) {
        Object service = services.get(type);
        if (service == null && !SERVICE_FACTORIES.containsKey(type)) {
            try {
                // a service class registers its own factory when it is initialized
                Class.forName(type.getName(), true, type.getClassLoader());
            } catch (ClassNotFoundException e) {
                // not a class of a loader: no factory
            }
        }
        if (service == null && SERVICE_FACTORIES.containsKey(type)) {
            service = SERVICE_FACTORIES.get(type).apply(this);
            services.put(type, service);
        }
        return (T) service;
    }

    public synchronized <T> void putService(Class<T> type, T service) {
        services.put(type, service);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Connection getCurrentConnection() {
        return currentConnection;
    }

    public void setCurrentConnection(Connection conn) {
        this.currentConnection = conn;
    }

    /** Nothing reads a base connection (commands use the current one), so the value is not kept. */
    public void setBaseConnection(Connection conn) {
    }

    public boolean isCommandLine() {
        return commandLine;
    }

    public void setCommandLine(boolean commandLine) {
        this.commandLine = commandLine;
    }

    /** No session is restricted. */
    public Restricted.Level getRestrictedLevel() {
        return Restricted.Level.NONE;
    }

    public Locale getEnvironment() {
        return Locale.getDefault();
    }

    public String getEncoding() {
        return StandardCharsets.UTF_8.name();
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /** Sends the context's output to the given stream. */
    public void setOutputStream(OutputStream stream) {
        this.outputStream = stream;
        this.out = new PrintWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8), true);
    }

    public Writer getOutput() {
        return out;
    }

    public void write(String text) {
        out.write(text);
        out.flush();
    }

    public void writeln(String text) {
        out.write(text);
        out.write(System.lineSeparator());
        out.flush();
    }

    public int getFeedback() {
        Object feedback = getProperty(FEEDBACK);
        return feedback instanceof Integer ? (Integer) feedback : -1;
    }

    public void setFeedback(int feedback) {
        putProperty(FEEDBACK, feedback);
    }

    public boolean getFeedbackSQLID() {
        return Boolean.TRUE.equals(getProperty(FEEDBACK_SQLID));
    }

    public void setFeedbackSQLID(boolean feedbackSQLID) {
        putProperty(FEEDBACK_SQLID, feedbackSQLID);
    }

    /** EXIT was run: the scripts and the prompt stop, and the shell ends with the code. */
    public void exit(int code) {
        this.exitCode = code;
    }

    public boolean isExited() {
        return exitCode != null;
    }

    public int getExitCode() {
        return exitCode == null ? 0 : exitCode;
    }

    /**
     * A copy that shares no connection, property map or service with this one: a clone starts
     * unconnected, with the same properties and output.
     */
    @Override
    public ScriptRunnerContext clone() {
        try {
            ScriptRunnerContext copy = (ScriptRunnerContext) super.clone();
            copy.properties = new HashMap<>(properties);
            copy.services = new HashMap<>();
            copy.currentConnection = null;
            copy.exitCode = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
