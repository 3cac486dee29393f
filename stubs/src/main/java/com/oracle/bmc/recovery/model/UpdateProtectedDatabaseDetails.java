// Stand-in for the OCI SDK's protected-database update: the members that are set are changed.
package com.oracle.bmc.recovery.model;

import java.util.List;

public class UpdateProtectedDatabaseDetails {
    char[] password;
    String protectionPolicyId;
    List<RecoveryServiceSubnetInput> recoveryServiceSubnets;
    Boolean isRedoLogsShipped;

    /**
     * builder() returns the details object itself, not a separate Builder as in the SDK. Each
     * setter changes this instance, and build() returns the same object.
     */
    public static UpdateProtectedDatabaseDetails builder() {
        return new UpdateProtectedDatabaseDetails();
    }

    public UpdateProtectedDatabaseDetails password(char[] password) {
        this.password = password;
        return this;
    }

    public UpdateProtectedDatabaseDetails protectionPolicyId(String protectionPolicyId) {
        this.protectionPolicyId = protectionPolicyId;
        return this;
    }

    public UpdateProtectedDatabaseDetails recoveryServiceSubnets(List<RecoveryServiceSubnetInput> subnets) {
        this.recoveryServiceSubnets = subnets;
        return this;
    }

    public UpdateProtectedDatabaseDetails isRedoLogsShipped(Boolean shipped) {
        this.isRedoLogsShipped = shipped;
        return this;
    }

    public char[] getPassword() {
        return password;
    }

    public String getProtectionPolicyId() {
        return protectionPolicyId;
    }

    public List<RecoveryServiceSubnetInput> getRecoveryServiceSubnets() {
        return recoveryServiceSubnets;
    }

    public Boolean getIsRedoLogsShipped() {
        return isRedoLogsShipped;
    }

    public UpdateProtectedDatabaseDetails build() {
        return this;
    }
}
