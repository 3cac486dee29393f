package oracle.dbtools.raptor.newscriptrunner;

/**
 * Fills in what an EZConnect identifier (host[:port][/service[:server][/instance]]) leaves out.
 */
public final class SqlnetInstance {

    public static final String DEFAULT_PORT = "1521";

    private SqlnetInstance() {
    }

    /**
     * The identifier with the listener's default port added when it names none; a descriptor
     * or host:port:SID form is returned as it is.
     */
    public static String expandForInstance(String spec) {
        if (spec == null || spec.startsWith("(")) {
            return spec;
        }
        String prefix = spec.startsWith("//") ? "//" : "";
        String rest = spec.substring(prefix.length());
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        if (host.isEmpty() || host.contains(":") || host.startsWith("[")) {
            return spec;
        }
        return prefix + host + ":" + DEFAULT_PORT + (slash < 0 ? "" : rest.substring(slash));
    }
}
