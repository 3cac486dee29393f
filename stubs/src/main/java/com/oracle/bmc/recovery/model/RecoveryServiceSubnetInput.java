// Stand-in for the OCI SDK's reference to a recovery-service subnet in a protected-database update.
package com.oracle.bmc.recovery.model;

public class RecoveryServiceSubnetInput {
    private String recoveryServiceSubnetId;

    public static Builder builder() {
        return new Builder();
    }

    public String getRecoveryServiceSubnetId() {
        return recoveryServiceSubnetId;
    }

    public static class Builder {
        private final RecoveryServiceSubnetInput input = new RecoveryServiceSubnetInput();

        public Builder recoveryServiceSubnetId(String id) {
            input.recoveryServiceSubnetId = id;
            return this;
        }

        public RecoveryServiceSubnetInput build() {
            return input;
        }
    }
}
