/*
 * Builds an OCI VirtualNetworkClient from the given authentication provider and looks up subnets
 * by id, logging each lookup at FINE when a logger is given.
 */
package oracle.dbtools.extension.rcv.oci;

import com.oracle.bmc.core.VirtualNetworkClient;
import com.oracle.bmc.core.model.Subnet;
import com.oracle.bmc.model.BmcException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.models.OCIAuthentication;
import oracle.dbtools.extension.rcv.workflows.Result;

/**
 * The calls of the rcv commands to the OCI virtual-network service.
 */
public class VirtualNetworkClientManager {
    private final VirtualNetworkClient client;
    private final Logger logger;

    public VirtualNetworkClientManager(OCIAuthentication authentication, Logger logger) {
        this.logger = logger;
        try {
            client = new VirtualNetworkClient(authentication.getProvider());
        } catch (IOException | RuntimeException e) {
            throw Result.uawValidateAuthenticationError(e);
        }
    }

    /** The subnet, or null when there is none of that id. */
    public Subnet getSubnet(String id) {
        if (logger != null) {
            logger.log(Level.FINE, "GetSubnet " + id);
        }
        try {
            return client.getSubnet(id);
        } catch (BmcException e) {
            // Both 404 and 400 map to null, so a malformed id reads the same as an unknown one;
            // other statuses are rethrown unchanged.
            if (e.getStatusCode() == 404 || e.getStatusCode() == 400) {
                return null;
            }
            throw e;
        }
    }
}
