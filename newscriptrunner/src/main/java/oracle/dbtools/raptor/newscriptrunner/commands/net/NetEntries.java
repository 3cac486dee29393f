package oracle.dbtools.raptor.newscriptrunner.commands.net;

/**
 * The session's network aliases: a name standing for a connect identifier. No command of this
 * shell defines one yet, so none is found.
 */
public final class NetEntries {

    private static final NetEntries INSTANCE = new NetEntries();

    public static NetEntries getInstance() {
        return INSTANCE;
    }

    /** The connect identifier the alias stands for: none, as no alias is defined. */
    public String get(String alias) {
        return null;
    }
}
