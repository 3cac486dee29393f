/*
 * Gives the tests a shell runner and a seeded working folder. run executes a script in a fresh
 * ScriptRunnerContext with the standard command registry and returns everything written to its
 * output as UTF-8 text. seed, synchronized and guarded by the static dir, does its work once per
 * JVM. It wipes the folder named by RCV_TEST and writes a bin/sql launcher, the OCI store records,
 * the protected database file and an OCI config with its key file. It then creates the VPC user
 * and rows on the fleet database, and finally configures authentication and fetches the
 * configuration through rcv itself.
 */
package oracle.dbtools.extension.rcv;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.stream.Stream;

import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The shell as a user runs it, on a protected database ORCL prepared as the README says: the OCI
 * records, the protected-database cache, the fleet engine's VPC user and rows, an OCI config;
 * and bin/sql of SQL_HOME, which the rcv commands start.
 */
final class RcvShell {
    /**
     * Prefix that connects to the orcl database; callers append the rcv commands after it.
     */
    static final String ORCL = "connect system/oracle@localhost:1521/orcl\n";
    /**
     * Null until seed runs; once set, it marks the seeding as done.
     */
    static Path dir;

    private RcvShell() {
    }

    static String run(String script) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ScriptRunnerContext ctx = new ScriptRunnerContext();
        ctx.setOutputStream(out);
        new ScriptExecutor(ctx, CommandRegistry.standard()).run(script);
        return out.toString(StandardCharsets.UTF_8);
    }

    static void write(String file, String text) throws Exception {
        Path path = dir.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    /** Prepares the folders that the build's environment names (see the pom), under RCV_TEST. */
    static synchronized void seed() throws Exception {
        // Later calls return at once, so every test class can call seed from its @BeforeAll.
        if (dir != null) {
            return;
        }
        dir = Path.of(System.getenv("RCV_TEST"));
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order puts children before their parent folders, so each folder is
                // already empty when it is deleted; the root folder is removed as well.
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
        // The launcher runs SqlCli on this JVM's class path and passes on its arguments, so
        // commands that start bin/sql use the code under test.
        write("sqlhome/bin/sql", "#!/bin/sh\nexec java -cp '" + System.getProperty("java.class.path")
                + "' oracle.dbtools.raptor.newscriptrunner.cmdline.SqlCli \"$@\"\n");
        dir.resolve("sqlhome/bin/sql").toFile().setExecutable(true);
        write("oci.store/protectionPolicies/pp.gold.json", "{\"id\":\"pp.gold\",\"displayName\":\"Gold\",\"backupRetentionPeriodInDays\":35}");
        write("oci.store/protectionPolicies/pp.silver.json", "{\"id\":\"pp.silver\",\"displayName\":\"Silver\"}");
        write("oci.store/subnets/sn.1.json", "{\"id\":\"sn.1\",\"compartmentId\":\"cp.1\",\"vcnId\":\"vcn.1\"}");
        write("oci.store/recoveryServiceSubnets/rss.1.json", "{\"id\":\"rss.1\",\"lifecycleState\":\"Active\"}");
        write("oci.store/protectedDatabases/pd.orcl.json", "{\"id\":\"pd.orcl\",\"dbUniqueName\":\"ORCL\",\"lifecycleState\":\"Active\","
                + "\"vpcUserName\":\"VPC_ORCL\",\"protectionPolicyId\":\"pp.gold\",\"credentialAlias\":\"RCV_ORCL\",\"serviceName\":\"fleet\"}");
        write("rcv/ORCL/protected_database.json", "{\"ocid\":\"pd.orcl\",\"vpcUserName\":\"VPC_ORCL\",\"credentialAlias\":\"RCV_ORCL\"}");
        write("oci/key.pem", "key\n");
        write("oci/config", "[DEFAULT]\nuser=u\nfingerprint=f\ntenancy=t\nregion=r\nkey_file=" + dir.resolve("oci/key.pem") + "\n");
        // Left at rw-r--r-- so that the authentication command below has to set 600, which
        // configureAuthentication checks.
        Files.setPosixFilePermissions(dir.resolve("oci/key.pem"), PosixFilePermissions.fromString("rw-r--r--"));
        // Runs before any rcv command and creates a VPC user with its database row, one restore
        // range for ORCL, and the AES256 algorithm row that show rman reads.
        run("connect system/oracle@localhost:1521/fleet\ncreate user vpc_orcl identified by Init_1234;\n"
                + "insert into standin$user_database values ('VPC_ORCL', 'tenant1', 'ORCL');\n"
                + "insert into ra_restore_range values ('ORCL', timestamp '2026-12-01 00:00:00', timestamp '2026-12-02 00:00:00', null);\n"
                + "insert into ra_ce_site_config values ('encryption_algorithm', 'AES256');\ncommit;\n");
        // Authentication is configured before fetch config, which then writes the network files
        // that later tests read.
        run(ORCL + "rcv configure authentication -method API_KEY -oci_config " + dir.resolve("oci/config") + "\nrcv fetch config\n");
    }
}
