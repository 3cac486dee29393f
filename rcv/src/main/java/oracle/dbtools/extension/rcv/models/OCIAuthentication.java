package oracle.dbtools.extension.rcv.models;

import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.auth.ConfigFileAuthenticationDetailsProvider;
import com.oracle.bmc.auth.ResourcePrincipalAuthenticationDetailsProvider;

import java.io.IOException;

import oracle.dbtools.extension.rcv.oci.OCIUtils;

/**
 * How the rcv commands authenticate to OCI: an API key from a profile of an OCI config file, or
 * the resource principal of the environment.
 */
public class OCIAuthentication {
    public enum Method {
        API_KEY, RESOURCE_PRINCIPAL
    }

    private Method method;
    private String configFile;
    private String profileName;

    OCIAuthentication() {
    }

    public OCIAuthentication(Method method, String configFile, String profileName) {
        this.method = method;
        this.configFile = configFile;
        this.profileName = profileName;
    }

    public Method getMethod() {
        return method;
    }

    /** The config file, by default ~/.oci/config, with a leading ~ expanded. */
    public String getConfigFile() {
        String file = configFile == null ? "~/.oci/config" : configFile;
        return file.startsWith("~") ? System.getProperty("user.home") + file.substring(1) : file;
    }

    public String getProfileName() {
        return profileName == null ? "DEFAULT" : profileName;
    }

    /** The key file that the profile names. */
    public String getKeyFile() throws IOException {
        return new ConfigFileAuthenticationDetailsProvider(getConfigFile(), getProfileName()).getPemFilePath();
    }

    public BasicAuthenticationDetailsProvider getProvider() throws IOException {
        if (method == Method.RESOURCE_PRINCIPAL) {
            return ResourcePrincipalAuthenticationDetailsProvider.builder()
                    .build_1_1(OCIUtils.getResourcePrincipalRptEndpoint(), null);
        }
        return new ConfigFileAuthenticationDetailsProvider(getConfigFile(), getProfileName());
    }
}
