package oracle.dbtools.extension.rcv.models.rcvconf;

import java.util.Optional;

/**
 * The state rcv.conf.txt describes: the TNS aliases the wallet must hold.
 */
public class CurrentState {
    private String[] tnsAliases;

    public Optional<String[]> getTnsAliases() {
        return Optional.ofNullable(tnsAliases);
    }
}
