/*
 * Wraps one OCI RecoveryClient built from an authentication provider, optionally pointed at a
 * given endpoint, and logs most service calls at FINE before making them. getProtectedDatabase
 * maps a 404 to null, while the other calls pass service errors through. Both wait methods share
 * waitWhile, which keeps reading until a busy predicate turns false or a deadline passes. Callers
 * therefore pair an update or create call with the matching wait.
 */
package oracle.dbtools.extension.rcv.oci;

import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.recovery.RecoveryClient;
import com.oracle.bmc.recovery.model.CreateRecoveryServiceSubnetDetails;
import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.ProtectedDatabase;
import com.oracle.bmc.recovery.model.ProtectionPolicy;
import com.oracle.bmc.recovery.model.RecoveryServiceSubnet;
import com.oracle.bmc.recovery.model.UpdateProtectedDatabaseDetails;

import java.io.IOException;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.OCIAuthentication;
import oracle.dbtools.extension.rcv.workflows.Result;

/**
 * The calls of the rcv commands to the OCI Recovery service.
 */
public class RecoveryClientManager {
    private final RecoveryClient client;
    private final Logger logger;

    public RecoveryClientManager(String endpoint, Logger logger) {
        // This form reads the authentication from the global metadata each time it is constructed.
        this(GlobalMetadata.load().getAuthentication(), endpoint, logger);
    }

    public RecoveryClientManager(OCIAuthentication authentication, String endpoint, Logger logger) {
        this.logger = logger;
        try {
            client = new RecoveryClient(authentication.getProvider());
        } catch (IOException | RuntimeException e) {
            throw Result.uawValidateAuthenticationError(e);
        }
        // A null endpoint keeps whatever endpoint the client was built with.
        if (endpoint != null) {
            client.setEndpoint(endpoint);
        }
    }

    private void log(String message) {
        // The logger may be null, in which case messages are dropped.
        if (logger != null) {
            logger.log(Level.FINE, message);
        }
    }

    /** The protected database, or null when the service has none of that id. */
    public ProtectedDatabase getProtectedDatabase(String id) {
        log("GetProtectedDatabase " + id);
        try {
            return client.getProtectedDatabase(id);
        } catch (BmcException e) {
            // Only 404 becomes null; any other status reaches the caller as the original
            // BmcException.
            if (e.getStatusCode() == 404) {
                return null;
            }
            throw e;
        }
    }

    public ProtectionPolicy getProtectionPolicy(String id) {
        log("GetProtectionPolicy " + id);
        return client.getProtectionPolicy(id);
    }

    public ProtectedDatabase updateProtectedDatabase(String id, UpdateProtectedDatabaseDetails details) {
        log("UpdateProtectedDatabase " + id);
        return client.updateProtectedDatabase(id, details);
    }

    public ProtectedDatabase changeProtectedDatabaseCompartment(String id, String compartmentId) {
        log("ChangeProtectedDatabaseCompartment " + id + " " + compartmentId);
        return client.changeProtectedDatabaseCompartment(id, compartmentId);
    }

    /** Waits (polling every pollSec seconds, up to maxSec) until the database is no longer Updating. */
    public ProtectedDatabase waitForProtectedDatabaseUpdate(String id, int maxSec, int pollSec) {
        // Unlike getProtectedDatabase, the reads made while waiting are not logged, and a 404 is
        // not turned into null.
        return waitWhile(() -> client.getProtectedDatabase(id), db -> db.getLifecycleState() == LifecycleState.Updating,
                maxSec, pollSec);
    }

    public RecoveryServiceSubnet createRecoveryServiceSubnet(String vcnId, String compartmentId, String displayName, String subnetId) {
        log("CreateRecoveryServiceSubnet " + displayName + " " + subnetId);
        return client.createRecoveryServiceSubnet(CreateRecoveryServiceSubnetDetails.builder()
                .vcnId(vcnId).compartmentId(compartmentId).displayName(displayName).subnetId(subnetId).build());
    }

    /** Waits (polling every pollSec seconds, up to maxSec) until the subnet is no longer Creating or Updating. */
    public RecoveryServiceSubnet waitForRecoveryServiceSubnetUpdate(RecoveryServiceSubnet rss, int maxSec, int pollSec) {
        // Polls by the id of the subnet passed in; the state of the passed object itself is never
        // read.
        return waitWhile(() -> client.getRecoveryServiceSubnet(rss.getId()),
                s -> s.getLifecycleState() == LifecycleState.Creating || s.getLifecycleState() == LifecycleState.Updating,
                maxSec, pollSec);
    }

    /** The protected database's configuration files (tnsnames.ora, sqlnet.ora, rcv.conf.txt) by name. */
    public Map<String, String> fetchProtectedDatabaseConfiguration(String id) {
        log("FetchProtectedDatabaseConfiguration " + id);
        return client.fetchProtectedDatabaseConfiguration(id);
    }

    /** Reads the resource every pollSec seconds, up to maxSec, while it is busy; gives the last one read. */
    private static <T> T waitWhile(Supplier<T> read, Predicate<T> busy, int maxSec, int pollSec) {
        // The product is taken in long so large maxSec values cannot overflow int; e.g. maxSec 600
        // puts the deadline 600000 ms ahead.
        long deadline = System.currentTimeMillis() + maxSec * 1000L;
        // The first read comes before any check, so with maxSec 0 the resource is read once and
        // returned whatever its state.
        T current = read.get();
        // A resource still busy at the deadline is returned as it is, so callers have to check its
        // state; the last sleep can end up to pollSec after the deadline.
        while (busy.test(current) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(pollSec * 1000L);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again and keeps polling; while the flag is set, each
                // later sleep throws at once, so reads repeat without pause until the deadline.
                Thread.currentThread().interrupt();
            }
            current = read.get();
        }
        return current;
    }
}
