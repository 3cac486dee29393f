// Stand-in for the OCI SDK's protection policy, a record of the local store.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.LocalStore;

public class ProtectionPolicy {
    private String id;
    private String displayName;
    private String compartmentId;
    private Integer backupRetentionPeriodInDays;
    private LifecycleState lifecycleState;

    public String getDisplayName() {
        return displayName;
    }

    public Integer getBackupRetentionPeriodInDays() {
        return backupRetentionPeriodInDays;
    }

    @Override
    public String toString() {
        return LocalStore.toJson(this);
    }
}
