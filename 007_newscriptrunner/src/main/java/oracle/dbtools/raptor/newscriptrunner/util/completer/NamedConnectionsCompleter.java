package oracle.dbtools.raptor.newscriptrunner.util.completer;

import java.util.List;
import java.util.stream.Collectors;

import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.util.ConnectionsSupport;

/**
 * Completes an option's value with the names of the saved connections.
 */
public class NamedConnectionsCompleter implements SemanticCompleter {

    /** The saved connections' names that start with the prefix, ignoring case. */
    public List<String> complete(String prefix) {
        return ConnectionsSupport.ofDefaultStore().getDefinitions().stream().map(ConnectionDefinition::getName)
                .filter(n -> n.toLowerCase().startsWith(prefix.toLowerCase())).collect(Collectors.toList());
    }
}
