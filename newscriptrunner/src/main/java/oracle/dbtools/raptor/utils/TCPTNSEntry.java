package oracle.dbtools.raptor.utils;

/**
 * One entry of a tnsnames.ora file: its alias and its connect descriptor.
 */
public class TCPTNSEntry {

    private final String name;
    private final String specUrl;

    public TCPTNSEntry(String name, String specUrl) {
        this.name = name;
        this.specUrl = specUrl;
    }

    public String getName() {
        return name;
    }

    /** The connect descriptor, (DESCRIPTION=...), with no blanks. */
    public String getSpecUrl() {
        return specUrl;
    }
}
