// Stand-in for the OCI SDK's recovery lifecycle states.
package com.oracle.bmc.recovery.model;

public enum LifecycleState {
    Creating, Updating, Active, Deleting, Deleted, Failed, NeedsAttention
}
