/*
 * Reads a protected database's cached settings from a JSON file in that database's metadata folder
 * and returns them through getters. load builds the path with getMetadataFile, turns a missing or
 * unreadable file into a precheck error from Result, and then stores the db unique name on the
 * result. The name is not one of the values read from the file, but the instance getMetadataFile
 * and the wallet-folder fallback both need it.
 */
package oracle.dbtools.extension.rcv.models.database;

import java.io.File;
import java.io.IOException;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.extension.rcv.workflows.Result;

/**
 * What is known here of a protected database: its OCID, the recovery service's endpoint, its VPC
 * user and credential alias, its wallet and the backup library, in protected_database.json of its
 * metadata folder.
 */
public class ProtectedDatabaseCache {
    public static final String FILE_NAME = "protected_database.json";

    private String ocid;
    private String endpoint;
    private String vpcUserName;
    private String credentialAlias;
    private String walletLocation;
    private String libraLocation;
    /**
     * Not read from the file: load sets it after mapping, so a cache made any other way has it
     * null, and getMetadataFile and getWalletLocation then work from a null name.
     */
    private transient String dbUniqueName;

    public static ProtectedDatabaseCache load(String dbUniqueName) {
        File file = new File(getMetadataFile(dbUniqueName));
        if (!file.exists()) {
            throw Result.precheckError(dbUniqueName + " is not a protected database here: " + file + " does not exist");
        }
        try {
            ProtectedDatabaseCache cache = Utils.MAPPER.readValue(file, ProtectedDatabaseCache.class);
            // Set after reading so the instance methods below can rebuild this database's paths
            // from its name.
            cache.dbUniqueName = dbUniqueName;
            return cache;
        } catch (IOException e) {
            throw Result.precheckError("Cannot read " + file + ": " + e.getMessage());
        }
    }

    public static String getMetadataFile(String dbUniqueName) {
        // If the metadata folder is D, the result is D, the platform separator, then
        // protected_database.json, such as D/protected_database.json on Unix.
        return String.join(File.separator, RCVCommandBase.getProtectedDatabaseMetadataDirectory(dbUniqueName), FILE_NAME);
    }

    public String getMetadataFile() {
        return getMetadataFile(dbUniqueName);
    }

    public String getOcid() {
        return ocid;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getVpcUserName() {
        return vpcUserName;
    }

    public String getCredentialAlias() {
        return credentialAlias;
    }

    /** The wallet folder, by default the database's wallet folder. */
    public String getWalletLocation() {
        // The fallback is used only when the JSON gave no walletLocation; any value the file sets
        // wins.
        return walletLocation == null ? RCVCommandBase.getWalletDirectory(dbUniqueName) : walletLocation;
    }

    public String getLibraLocation() {
        return libraLocation;
    }
}
