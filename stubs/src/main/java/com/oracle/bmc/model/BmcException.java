// Stand-in for the OCI SDK's service error (com.oracle.bmc.model.BmcException): the local store's failures.
package com.oracle.bmc.model;

public class BmcException extends RuntimeException {
    private final int statusCode;

    public BmcException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
