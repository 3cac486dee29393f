package oracle.dbtools.raptor.newscriptrunner.commands.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session's network aliases: a name standing for a connect identifier. No command of this
 * shell defines one yet, so none is found.
 */
public final class NetEntries {

    private static final NetEntries INSTANCE = new NetEntries();

    private final Map<String, String> entries = new ConcurrentHashMap<>();

    public static NetEntries getInstance() {
        return INSTANCE;
    }

    /** The connect identifier the alias stands for (any case), or null. */
    public String get(String alias) {
        return alias == null ? null : entries.get(alias.toUpperCase());
    }
}
