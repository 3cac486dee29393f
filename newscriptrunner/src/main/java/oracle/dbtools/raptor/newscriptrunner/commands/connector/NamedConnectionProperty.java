package oracle.dbtools.raptor.newscriptrunner.commands.connector;

/**
 * The properties of a connection opened from the saved connections.
 */
public enum NamedConnectionProperty {
    NAME
}
