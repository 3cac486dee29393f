// Stand-in for the OCI SDK's Recovery service client: protected databases, protection policies and
// recovery-service subnets kept in the local JSON store (see LocalStore). A new VPC password is set
// on the recovery service's database (a database of the database stand-in, as SYS). Creations start in
// Creating and updates in Updating; both settle to Active. The configuration fetch builds the
// protected database's tnsnames.ora, sqlnet.ora and rcv.conf.txt from its record.
package com.oracle.bmc.recovery;

import com.oracle.bmc.LocalStore;
import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.core.VirtualNetworkClient;
import com.oracle.bmc.core.model.Subnet;
import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.recovery.model.CreateRecoveryServiceSubnetDetails;
import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.ProtectedDatabase;
import com.oracle.bmc.recovery.model.ProtectionPolicy;
import com.oracle.bmc.recovery.model.RecoveryServiceSubnet;
import com.oracle.bmc.recovery.model.RecoveryServiceSubnetInput;
import com.oracle.bmc.recovery.model.UpdateProtectedDatabaseDetails;

import oracle.jdbc.OracleDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecoveryClient implements AutoCloseable {
    static final String DATABASES = "protectedDatabases";
    static final String POLICIES = "protectionPolicies";
    static final String RSS = "recoveryServiceSubnets";

    public RecoveryClient(BasicAuthenticationDetailsProvider provider) {
        if (provider == null) {
            throw new BmcException(401, "No authentication configured");
        }
    }

    /** The stand-in reaches no endpoint: its records are in the local store. */
    public void setEndpoint(String endpoint) {
    }

    /**
     * Each method of this stub takes plain arguments such as an id, where the SDK's client takes a
     * request object and wraps its result in a response object. This method returns the record
     * itself, read from the local store.
     */
    public ProtectedDatabase getProtectedDatabase(String id) {
        ProtectedDatabase db = LocalStore.read(DATABASES, id, ProtectedDatabase.class);
        if (db.settleIfDue()) {
            LocalStore.write(DATABASES, id, db);
        }
        return db;
    }

    public ProtectionPolicy getProtectionPolicy(String id) {
        return LocalStore.read(POLICIES, id, ProtectionPolicy.class);
    }

    public ProtectedDatabase updateProtectedDatabase(String id, UpdateProtectedDatabaseDetails details) {
        ProtectedDatabase db = getProtectedDatabase(id);
        if (details.getProtectionPolicyId() != null) {
            getProtectionPolicy(details.getProtectionPolicyId());
        }
        List<String> subnets = null;
        if (details.getRecoveryServiceSubnets() != null) {
            subnets = new ArrayList<>();
            for (RecoveryServiceSubnetInput input : details.getRecoveryServiceSubnets()) {
                RecoveryServiceSubnet rss = getRecoveryServiceSubnet(input.getRecoveryServiceSubnetId());
                if (rss.getLifecycleState() != LifecycleState.Active) {
                    throw new BmcException(409, "Recovery service subnet " + rss.getId() + " is " + rss.getLifecycleState());
                }
                subnets.add(rss.getId());
            }
        }
        if (details.getPassword() != null) {
            setEnginePassword(db, details.getPassword());
        }
        db.apply(details, subnets);
        LocalStore.write(DATABASES, id, db);
        return db;
    }

    /** The VPC user's new password, set on the recovery service's database. */
    private static void setEnginePassword(ProtectedDatabase db, char[] password) {
        String url = "jdbc:oracle:thin:@//" + LocalStore.setting("OCI_STORE_ENGINE_HOST", "localhost") + ":"
                + LocalStore.setting("OCI_STORE_ENGINE_PORT", "1521") + "/" + db.serviceName();
        try (Connection conn = DriverManager.getConnection(url, "SYS", OracleDriver.ADMIN_PASSWORD);
             Statement s = conn.createStatement()) {
            s.execute("alter user " + db.getVpcUserName() + " identified by \"" + new String(password) + "\"");
        } catch (SQLException e) {
            throw new BmcException(500, "Cannot set the password of " + db.getVpcUserName() + ": " + e.getMessage());
        }
    }

    public ProtectedDatabase changeProtectedDatabaseCompartment(String id, String compartmentId) {
        ProtectedDatabase db = getProtectedDatabase(id);
        db.moveTo(compartmentId);
        LocalStore.write(DATABASES, id, db);
        return db;
    }

    public RecoveryServiceSubnet createRecoveryServiceSubnet(CreateRecoveryServiceSubnetDetails details) {
        Subnet subnet = LocalStore.read(VirtualNetworkClient.SUBNETS, details.getSubnetId(), Subnet.class);
        if (!subnet.getVcnId().equals(details.getVcnId())) {
            throw new BmcException(400, "Subnet " + subnet.getId() + " is not in VCN " + details.getVcnId());
        }
        if (details.getCompartmentId() == null || details.getDisplayName() == null) {
            throw new BmcException(400, "A compartment and a display name are required");
        }
        RecoveryServiceSubnet rss = RecoveryServiceSubnet.create(LocalStore.newId("recoveryservicesubnet"), details);
        LocalStore.write(RSS, rss.getId(), rss);
        return rss;
    }

    public RecoveryServiceSubnet getRecoveryServiceSubnet(String id) {
        RecoveryServiceSubnet rss = LocalStore.read(RSS, id, RecoveryServiceSubnet.class);
        if (rss.settleIfDue()) {
            LocalStore.write(RSS, id, rss);
        }
        return rss;
    }

    /** The protected database's configuration files, by file name. */
    public Map<String, String> fetchProtectedDatabaseConfiguration(String id) {
        ProtectedDatabase db = getProtectedDatabase(id);
        String alias = db.credentialAlias();
        String host = LocalStore.setting("OCI_STORE_ENGINE_HOST", "localhost");
        String port = LocalStore.setting("OCI_STORE_ENGINE_PORT", "1521");
        Map<String, String> files = new LinkedHashMap<>();
        files.put("tnsnames.ora", alias + " =\n  (DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=" + host + ")(PORT=" + port
                + "))\n    (CONNECT_DATA=(SERVICE_NAME=" + db.serviceName() + ")))\n");
        files.put("sqlnet.ora", "NAMES.DIRECTORY_PATH=(TNSNAMES)\nSQLNET.WALLET_OVERRIDE=TRUE\n");
        files.put("rcv.conf.txt", "{\"phase\":\"STEADY\",\"currentState\":{\"tnsAliases\":[\"" + alias + "\"]},\"actions\":{}}\n");
        return files;
    }

    @Override
    public void close() {
    }
}
