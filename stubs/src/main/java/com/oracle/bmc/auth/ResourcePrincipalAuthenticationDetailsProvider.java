// Stand-in for the OCI SDK's resource-principal provider: takes its token from the environment
// (OCI_RESOURCE_PRINCIPAL_VERSION and OCI_RESOURCE_PRINCIPAL_RPST) and reaches no token service.
package com.oracle.bmc.auth;

public class ResourcePrincipalAuthenticationDetailsProvider implements BasicAuthenticationDetailsProvider {
    private ResourcePrincipalAuthenticationDetailsProvider() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public ResourcePrincipalAuthenticationDetailsProvider build_1_1(String endpoint, String proxyEndpoint) {
            if (System.getenv("OCI_RESOURCE_PRINCIPAL_VERSION") == null) {
                throw new IllegalArgumentException("OCI_RESOURCE_PRINCIPAL_VERSION is not set");
            }
            String token = System.getenv("OCI_RESOURCE_PRINCIPAL_RPST");
            if (token == null || endpoint == null) {
                throw new IllegalArgumentException("No resource principal token or endpoint");
            }
            return new ResourcePrincipalAuthenticationDetailsProvider();
        }
    }
}
