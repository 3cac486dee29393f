// Stand-in for the OCI SDK's authentication provider type: what the stand-in clients are built with.
package com.oracle.bmc.auth;

public interface BasicAuthenticationDetailsProvider {
}
