package oracle.dbtools.raptor.newscriptrunner.commands.sql;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A session's bind variables, declared by VAR and set by EXEC or by any PL/SQL block, that later
 * statements use as :name.
 */
public class Binds {

    static {
        ScriptRunnerContext.registerService(Binds.class, ctx -> new Binds());
    }

    private final Map<String, String> types = new LinkedHashMap<>();
    private final Map<String, Object> values = new LinkedHashMap<>();

    public static Binds of(ScriptRunnerContext ctx) {
        return ctx.getService(Binds.class);
    }

    /** Declares (or declares again, emptied) a variable of an Oracle type such as NUMBER or VARCHAR2(30). */
    public void declare(String name, String type) {
        String key = name.toUpperCase(Locale.ROOT);
        types.put(key, type.toUpperCase(Locale.ROOT));
        values.put(key, null);
    }

    public boolean isDeclared(String name) {
        return types.containsKey(name.toUpperCase(Locale.ROOT));
    }

    public boolean isNumber(String name) {
        return types.get(name.toUpperCase(Locale.ROOT)).matches("NUMBER.*|BINARY_.*|INTEGER.*");
    }

    public Object get(String name) {
        return values.get(name.toUpperCase(Locale.ROOT));
    }

    public void set(String name, Object value) {
        values.put(name.toUpperCase(Locale.ROOT), value);
    }
}
