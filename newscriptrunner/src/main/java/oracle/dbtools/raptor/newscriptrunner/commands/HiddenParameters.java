package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Switches of the shell that no command sets: values by name, shared by every session.
 */
public final class HiddenParameters {

    public static Map<String, Object> parameters = new ConcurrentHashMap<>();

    private HiddenParameters() {
    }
}
