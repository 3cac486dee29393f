/*
 * Runs srvctl config scan_listener and collects the TCP ports of the listener on the requested
 * network. The output is read line by line: a line naming a network sets the current network, and
 * the first Endpoints line met while that network equals the requested one supplies the ports.
 */
package oracle.dbtools.extension.rcv.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;

/**
 * A SCAN listener, as `srvctl config scan_listener` shows it: per network, its endpoints
 * (Endpoints: TCP:1521/TCP:1522).
 */
public class SCANListener {
    private static final Pattern NETWORK = Pattern.compile("(?i)network\\s*:?\\s*(\\d+)");
    private static final Pattern ENDPOINTS = Pattern.compile("(?i)Endpoints:\\s*(\\S+)");
    private static final Pattern PORT = Pattern.compile("(?i)TCP:(\\d+)");
    private final Endpoint[] endpoints;

    private SCANListener(Endpoint[] endpoints) {
        this.endpoints = endpoints;
    }

    public static Optional<SCANListener> getListenerWithNetworkNum(String oracleHome, int networkNum) {
        Optional<SystemCommand.ExecutionResult> result = DatabaseUtils.srvctl(oracleHome, "config", "scan_listener");
        if (result.isEmpty()) {
            return Optional.empty();
        }
        // Lines before any network line count as network 1.
        int network = 1;
        for (String line : result.get().getOutput().split("\\R")) {
            Matcher n = NETWORK.matcher(line);
            // The number found here applies to this line's endpoints and to every later line until
            // the next network line.
            if (n.find()) {
                network = Integer.parseInt(n.group(1));
            }
            Matcher e = ENDPOINTS.matcher(line);
            // The first matching Endpoints line ends the search; later ones on the same network
            // are ignored.
            if (e.find() && network == networkNum) {
                List<Endpoint> endpoints = new ArrayList<>();
                // From 'Endpoints: TCP:1521/TCP:1522' this takes ports 1521 and 1522; non-TCP
                // entries are skipped, and with no TCP entry the array is empty.
                Matcher p = PORT.matcher(e.group(1));
                while (p.find()) {
                    endpoints.add(new Endpoint(Integer.parseInt(p.group(1))));
                }
                return Optional.of(new SCANListener(endpoints.toArray(new Endpoint[0])));
            }
        }
        // Empty when no Endpoints line falls under the requested network.
        return Optional.empty();
    }

    public Endpoint[] getEndpoints() {
        return endpoints;
    }

    public static class Endpoint {
        private final int port;

        Endpoint(int port) {
            this.port = port;
        }

        public int getPort() {
            return port;
        }
    }
}
