package oracle.dbtools.extension.rcv.oci;

public final class OCIUtils {
    private OCIUtils() {
    }

    /** The resource principal token endpoint that the environment names. */
    public static String getResourcePrincipalRptEndpoint() {
        return System.getenv("OCI_RESOURCE_PRINCIPAL_RPT_ENDPOINT");
    }
}
