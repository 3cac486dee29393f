// Stand-in for the OCI SDK's protected database, a record of the local store. Beside the members
// the SDK shows, the record names what the configuration fetch writes: the credential alias and
// the service of the recovery service's database (the fleet-engine stand-in).
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.LocalStore;

import java.util.ArrayList;
import java.util.List;

public class ProtectedDatabase {
    String id;
    String displayName;
    String compartmentId;
    String dbUniqueName;
    LifecycleState lifecycleState;
    String vpcUserName;
    Boolean isRedoLogsShipped;
    String protectionPolicyId;
    List<String> recoveryServiceSubnets = new ArrayList<>();
    String health;
    String healthDetails;
    Metrics metrics;
    String timeUpdated;
    String credentialAlias;
    String serviceName;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public String getDbUniqueName() {
        return dbUniqueName;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public String getVpcUserName() {
        return vpcUserName;
    }

    public Boolean getIsRedoLogsShipped() {
        return isRedoLogsShipped;
    }

    public String getProtectionPolicyId() {
        return protectionPolicyId;
    }

    public String getHealth() {
        return health;
    }

    public String getHealthDetails() {
        return healthDetails;
    }

    public Metrics getMetrics() {
        return metrics == null ? new Metrics() : metrics;
    }

    /** Applies an update: the record is Updating until the change settles. */
    public void apply(UpdateProtectedDatabaseDetails details, List<String> subnets) {
        if (details.getProtectionPolicyId() != null) {
            protectionPolicyId = details.getProtectionPolicyId();
        }
        if (subnets != null) {
            recoveryServiceSubnets = subnets;
        }
        if (details.getIsRedoLogsShipped() != null) {
            isRedoLogsShipped = details.getIsRedoLogsShipped();
        }
        lifecycleState = LifecycleState.Updating;
        timeUpdated = LocalStore.now();
    }

    public void moveTo(String compartmentId) {
        this.compartmentId = compartmentId;
    }

    /** @return true when a finished change turned the record Active */
    public boolean settleIfDue() {
        if (lifecycleState == LifecycleState.Updating && LocalStore.settled(timeUpdated)) {
            lifecycleState = LifecycleState.Active;
            return true;
        }
        return false;
    }

    /** The alias under which the configuration fetch names the recovery service's database. */
    public String credentialAlias() {
        return credentialAlias;
    }

    /** The service name of the recovery service's database. */
    public String serviceName() {
        return serviceName;
    }

    @Override
    public String toString() {
        return LocalStore.toJson(this);
    }
}
