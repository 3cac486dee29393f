// Stand-in for the OCI SDK's recovery-service subnet creation request.
package com.oracle.bmc.recovery.model;

public class CreateRecoveryServiceSubnetDetails {
    String displayName;
    String compartmentId;
    String vcnId;
    String subnetId;

    /**
     * The SDK's builder() gives a separate Builder; this one returns the details object itself,
     * and build() hands back that same instance.
     */
    public static CreateRecoveryServiceSubnetDetails builder() {
        return new CreateRecoveryServiceSubnetDetails();
    }

    public CreateRecoveryServiceSubnetDetails displayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public CreateRecoveryServiceSubnetDetails compartmentId(String compartmentId) {
        this.compartmentId = compartmentId;
        return this;
    }

    public CreateRecoveryServiceSubnetDetails vcnId(String vcnId) {
        this.vcnId = vcnId;
        return this;
    }

    public CreateRecoveryServiceSubnetDetails subnetId(String subnetId) {
        this.subnetId = subnetId;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public String getVcnId() {
        return vcnId;
    }

    public String getSubnetId() {
        return subnetId;
    }

    public CreateRecoveryServiceSubnetDetails build() {
        return this;
    }
}
