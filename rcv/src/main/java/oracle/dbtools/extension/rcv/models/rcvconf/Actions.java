/*
 * Holds the wallet-entries and RMAN-catalog-connection actions from rcv.conf.txt, each returned as
 * an Optional that is empty when the JSON left it null.
 */
package oracle.dbtools.extension.rcv.models.rcvconf;

import java.util.Optional;

/**
 * The pending changes of rcv.conf.txt.
 */
public class Actions {
    private Action<String> walletEntries;
    private Action<String> rmanCatalogConnection;

    public Optional<Action<String>> getWalletEntriesAction() {
        return Optional.ofNullable(walletEntries);
    }

    public Optional<Action<String>> getRmanCatalogConnectionAction() {
        return Optional.ofNullable(rmanCatalogConnection);
    }
}
