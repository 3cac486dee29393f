package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * An item of a command known by its name.
 */
public interface NamedItem {

    String getName();
}
