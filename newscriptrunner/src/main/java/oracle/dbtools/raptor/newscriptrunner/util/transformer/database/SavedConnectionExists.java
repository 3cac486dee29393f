package oracle.dbtools.raptor.newscriptrunner.util.transformer.database;

import oracle.dbtools.core.connections.util.ConnectionsSupport;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Takes the name of a saved connection as it is; rejects a name that the saved connections
 * don't hold.
 */
public class SavedConnectionExists implements Transformer<String, String> {

    @Override
    public String transform(String name) {
        if (!ConnectionsSupport.ofDefaultStore().exists(name)) {
            throw new IllegalArgumentException("Saved connection " + name + " not found");
        }
        return name;
    }
}
