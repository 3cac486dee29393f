// Stand-in for the OCI SDK's VCN subnet, a record of the local store.
package com.oracle.bmc.core.model;

import com.oracle.bmc.LocalStore;

public class Subnet {
    private String id;
    private String displayName;
    private String compartmentId;
    private String vcnId;
    private String cidrBlock;

    public String getId() {
        return id;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public String getVcnId() {
        return vcnId;
    }

    @Override
    public String toString() {
        return LocalStore.toJson(this);
    }
}
