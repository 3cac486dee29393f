package oracle.dbtools.raptor.newscriptrunner.util.completer;

/**
 * Completes an option's value with the names of the saved connections.
 */
public class NamedConnectionsCompleter implements SemanticCompleter {
}
