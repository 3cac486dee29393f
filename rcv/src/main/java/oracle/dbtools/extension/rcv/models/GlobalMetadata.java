package oracle.dbtools.extension.rcv.models;

import java.io.File;
import java.io.IOException;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.extension.rcv.workflows.Result;

/**
 * What the rcv commands keep for every database of this host: the OCI authentication and whether
 * the host runs in OCI, in metadata.json of the agent's base folder.
 */
public class GlobalMetadata {
    private OCIAuthentication authentication;
    private boolean inOCI;

    public static String getMetadataFile() {
        return String.join(File.separator, RCVCommandBase.getAgentBaseDirectory(), "metadata.json");
    }

    public static GlobalMetadata load() {
        File file = new File(getMetadataFile());
        if (!file.exists()) {
            return new GlobalMetadata();
        }
        try {
            return Utils.MAPPER.readValue(file, GlobalMetadata.class);
        } catch (IOException e) {
            throw Result.precheckError("Cannot read " + file + ": " + e.getMessage());
        }
    }

    public void save() {
        try {
            Utils.createParentDirectoryForFile(getMetadataFile());
            Utils.MAPPER.writeValue(new File(getMetadataFile()), this);
        } catch (IOException e) {
            throw Result.commandExecException("Cannot write " + getMetadataFile() + ": " + e.getMessage());
        }
    }

    /** The authentication; a FleetAgentException when none was configured. */
    public OCIAuthentication getAuthentication() {
        if (authentication == null) {
            throw Result.precheckError("No OCI authentication is configured: run rcv configure authentication");
        }
        return authentication;
    }

    public void setAuthentication(OCIAuthentication authentication) {
        this.authentication = authentication;
    }

    public boolean inOCI() {
        return inOCI;
    }
}
