// Stand-in for the Oracle wallet library's secret-store error (checked, not an IOException).
package oracle.security.pki;

public class OracleSecretStoreException extends Exception {
    public OracleSecretStoreException(String message) {
        super(message);
    }
}
