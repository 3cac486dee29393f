// Stand-in for the OCI SDK's virtual-network client: subnets kept in the local JSON store
// (<store>/subnets/<id>.json, see LocalStore).
package com.oracle.bmc.core;

import com.oracle.bmc.LocalStore;
import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.core.model.Subnet;
import com.oracle.bmc.model.BmcException;

public class VirtualNetworkClient implements AutoCloseable {
    public static final String SUBNETS = "subnets";

    public VirtualNetworkClient(BasicAuthenticationDetailsProvider provider) {
        if (provider == null) {
            throw new BmcException(401, "No authentication configured");
        }
    }

    public Subnet getSubnet(String id) {
        return LocalStore.read(SUBNETS, id, Subnet.class);
    }

    @Override
    public void close() {
    }
}
