/*
 * Tells the name of this host, short or full, and creates SSH helpers for reaching other hosts.
 */
package oracle.dbtools.extension.rcv.models;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.utils.SshHelper;

/**
 * This host and the ways to reach the others.
 */
public final class RCVContext {
    private RCVContext() {
    }

    /** The short name of this host. */
    public static String getLocalHost() {
        String name = getLocalHost(false);
        // Cuts at the first dot, so node1.mydomain gives node1.
        return name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
    }

    public static String getLocalHost(boolean fullyQualified) {
        try {
            InetAddress address = InetAddress.getLocalHost();
            // fullyQualified picks the canonical name from the address, else its plain host name.
            return fullyQualified ? address.getCanonicalHostName() : address.getHostName();
        } catch (UnknownHostException e) {
            // When this host's name cannot be resolved, both forms fall back to localhost.
            return "localhost";
        }
    }

    public static SshHelper getSshConnection(String host, Logger logger) {
        return new SshHelper(host, logger);
    }
}
