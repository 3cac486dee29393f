// Stand-in for the OCI SDK's service error (com.oracle.bmc.model.BmcException): the local store's failures.
package com.oracle.bmc.model;

public class BmcException extends RuntimeException {
    private final int statusCode;
    private final String serviceCode;

    public BmcException(int statusCode, String serviceCode, String message) {
        super(message);
        this.statusCode = statusCode;
        this.serviceCode = serviceCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getServiceCode() {
        return serviceCode;
    }
}
