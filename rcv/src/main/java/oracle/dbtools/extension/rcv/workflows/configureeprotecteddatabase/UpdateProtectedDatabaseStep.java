/*
 * Collects changes to one protected database through chained setters, then applies them in run. If
 * a compartment was given, run first moves the database there. If any other change was set, run
 * sends a single update and waits for it to finish. The compartment move neither triggers the
 * update call nor the wait. After waiting, any state other than Active fails the step with a
 * lifecycle error from Result.
 */
package oracle.dbtools.extension.rcv.workflows.configureeprotecteddatabase;

import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.ProtectedDatabase;
import com.oracle.bmc.recovery.model.RecoveryServiceSubnetInput;
import com.oracle.bmc.recovery.model.UpdateProtectedDatabaseDetails;

import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.Step;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

/**
 * Sends the given changes of a protected database to the recovery service and waits until the
 * database is Active again.
 */
public class UpdateProtectedDatabaseStep implements Step<Void> {
    private final String endpoint;
    private final String ocid;
    private final WorkflowLogger logger;
    /**
     * Filled by the setters and turned into the request only in run, so all the changes go out in
     * one call.
     */
    private final UpdateProtectedDatabaseDetails details = UpdateProtectedDatabaseDetails.builder();
    /**
     * Becomes true once any field of the update request is set; compartmentId does not set it,
     * because the move uses a separate call.
     */
    private boolean update;
    private String compartmentId;

    public UpdateProtectedDatabaseStep(String endpoint, String ocid, WorkflowLogger logger) {
        this.endpoint = endpoint;
        this.ocid = ocid;
        this.logger = logger;
    }

    public UpdateProtectedDatabaseStep password(char[] password) {
        details.password(password);
        update = true;
        return this;
    }

    public UpdateProtectedDatabaseStep compartmentId(String compartmentId) {
        this.compartmentId = compartmentId;
        return this;
    }

    public UpdateProtectedDatabaseStep protectionPolicyId(String protectionPolicyId) {
        details.protectionPolicyId(protectionPolicyId);
        update = true;
        return this;
    }

    public UpdateProtectedDatabaseStep recoveryServiceSubnets(List<RecoveryServiceSubnetInput> subnets) {
        details.recoveryServiceSubnets(subnets);
        update = true;
        return this;
    }

    public UpdateProtectedDatabaseStep realtimeRedo(boolean realtimeRedo) {
        details.isRedoLogsShipped(realtimeRedo);
        update = true;
        return this;
    }

    @Override
    public Void run() {
        RecoveryClientManager manager = new RecoveryClientManager(endpoint, logger.getLogger());
        // With only a compartment given, run moves the database, skips the update and wait, and
        // still logs that the database is updated.
        if (compartmentId != null) {
            logger.log(Level.INFO, "Moving the protected database to compartment " + compartmentId);
            manager.changeProtectedDatabaseCompartment(ocid, compartmentId);
        }
        if (update) {
            logger.log(Level.INFO, "Updating the protected database");
            manager.updateProtectedDatabase(ocid, details.build());
            // Success is decided by the record returned from this wait, not by the update call.
            ProtectedDatabase db = manager.waitForProtectedDatabaseUpdate(ocid, 10 * 60, 5);
            // Any state other than Active, including one still Updating when the wait returns,
            // throws the error built by Result with the current and expected states.
            if (db.getLifecycleState() != LifecycleState.Active) {
                throw Result.verifyLifecycleStatusError("protected_database", String.valueOf(db.getLifecycleState()),
                        LifecycleState.Active.toString(), LifecycleState.Updating.toString());
            }
        }
        // Also reached when nothing was set at all, so an empty step only logs this line.
        logger.log(Level.INFO, "The protected database is updated.");
        return null;
    }
}
