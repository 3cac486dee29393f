package oracle.dbtools.extension.rcv.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.rcvconf.RcvConf;
import oracle.dbtools.extension.rcv.workflows.Result;

/**
 * The protected database's configuration as last fetched from the recovery service.
 */
public final class ConfigurationManager {
    private ConfigurationManager() {
    }

    /** rcv.conf.txt of the database's network folder; empty when it was never fetched. */
    public static RcvConf getRcvConf(String dbUniqueName) {
        File file = new File(FleetAgentContext.get(dbUniqueName).getRcvConfFile());
        if (!file.exists()) {
            return new RcvConf();
        }
        try {
            return Utils.MAPPER.readValue(file, RcvConf.class);
        } catch (IOException e) {
            throw Result.precheckError("Cannot read " + file + ": " + e.getMessage());
        }
    }

    /** The TNS aliases under which the wallet keeps the VPC user's credential. */
    public static List<String> getWalletEntriesFromRcvConf(String dbUniqueName) {
        List<String> aliases = new ArrayList<>();
        getRcvConf(dbUniqueName).getCurrentState().getTnsAliases().ifPresent(a -> aliases.addAll(List.of(a)));
        return aliases;
    }
}
