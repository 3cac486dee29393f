// Stand-in for the OCI SDK's recovery-service subnet, a record of the local store.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.LocalStore;

public class RecoveryServiceSubnet {
    String id;
    String displayName;
    String compartmentId;
    String vcnId;
    String subnetId;
    LifecycleState lifecycleState;
    String timeUpdated;

    public String getId() {
        return id;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public static RecoveryServiceSubnet create(String id, CreateRecoveryServiceSubnetDetails details) {
        RecoveryServiceSubnet rss = new RecoveryServiceSubnet();
        rss.id = id;
        rss.displayName = details.getDisplayName();
        rss.compartmentId = details.getCompartmentId();
        rss.vcnId = details.getVcnId();
        rss.subnetId = details.getSubnetId();
        // The record starts in Creating. settleIfDue, which the SDK model does not have, turns it
        // Active when it is read later.
        rss.lifecycleState = LifecycleState.Creating;
        rss.timeUpdated = LocalStore.now();
        return rss;
    }

    /** @return true when a finished creation turned the record Active */
    public boolean settleIfDue() {
        if (lifecycleState == LifecycleState.Creating && LocalStore.settled(timeUpdated)) {
            lifecycleState = LifecycleState.Active;
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return LocalStore.toJson(this);
    }
}
