// Stand-in for the OCI SDK's protected-database metrics, as the local store keeps them.
package com.oracle.bmc.recovery.model;

public class Metrics {
    private Float unprotectedWindowInSeconds;
    private Float minimumRecoveryNeededInDays;
    private Float retentionPeriodInDays;

    public Float getUnprotectedWindowInSeconds() {
        return unprotectedWindowInSeconds;
    }

    public Float getMinimumRecoveryNeededInDays() {
        return minimumRecoveryNeededInDays;
    }

    public Float getRetentionPeriodInDays() {
        return retentionPeriodInDays;
    }
}
