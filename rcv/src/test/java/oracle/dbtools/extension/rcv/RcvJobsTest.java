/*
 * Tests rcv commands typed in a shell connected to ORCL, against the folder that seed prepares
 * once per JVM. Most tests go through RcvShell.run; configurePassword drives SqlCli directly so it
 * can answer prompts. Tests check the captured output, the JSON records in the OCI store folder
 * and the files under the rcv folder. Several also check that a bad argument gives an error
 * message. All tests share that folder and the fleet database rows, so a change made by one test,
 * such as a new protection policy or a level 0 backup, stays in place for the tests that follow.
 */
package oracle.dbtools.extension.rcv;

import static oracle.dbtools.extension.rcv.RcvShell.ORCL;
import static oracle.dbtools.extension.rcv.RcvShell.dir;
import static oracle.dbtools.extension.rcv.RcvShell.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.raptor.newscriptrunner.cmdline.SqlCli;

/**
 * The rcv jobs typed at the shell connected to the protected database.
 */
class RcvJobsTest {
    @BeforeAll
    static void prepare() throws Exception {
        RcvShell.seed();
    }

    /**
     * Reads a file under the seeded folder, given its relative path.
     */
    private static String file(String name) throws Exception {
        return Files.readString(dir.resolve(name));
    }

    @Test
    void configureAuthentication() throws Exception {
        // seed leaves key.pem at rw-r--r--, so finding rw------- shows that configure
        // authentication, run in seed, tightened it; metadata.json records the chosen method.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve("oci/key.pem"))));
        assertTrue(file("rcv/metadata.json").contains("API_KEY"));
        // The seeded config has only a DEFAULT profile, so naming NOPE must fail with an error
        // that mentions it.
        String out = run("rcv configure authentication -method API_KEY -oci_config " + dir.resolve("oci/config") + " -profile_name NOPE");
        assertTrue(out.contains("RCV-ERROR") && out.contains("NOPE"), out);
    }

    @Test
    void showDatabase() {
        String out = run(ORCL + "rcv show database\nrcv show database -full");
        // Gold comes from the seeded pp.gold policy, and -full prints the record as JSON,
        // including its credential alias.
        assertTrue(out.contains("Gold") && out.contains("Status:            Active"), out);
        assertTrue(out.contains("\"credentialAlias\" : \"RCV_ORCL\""), out);
    }

    @Test
    void configureDatabase() throws Exception {
        String out = run(ORCL + "rcv configure database -protection_policy_id pp.silver -recovery_service_subnets rss.1");
        assertFalse(out.contains("RCV-ERROR"), out);
        String record = file("oci.store/protectedDatabases/pd.orcl.json");
        // The store record must hold the new policy and the subnet list as a one-element JSON
        // array.
        assertTrue(record.contains("pp.silver") && record.contains("[ \"rss.1\" ]"), record + out);
        // pp.none has no record in the store, so this update must fail.
        assertTrue(run(ORCL + "rcv configure database -protection_policy_id pp.none").contains("RCV-ERROR"));
    }

    @Test
    void configurePassword() throws Exception {
        // System.in is replaced with an empty stream and the input comes from the reader instead,
        // so the two password prompts read the two lines after the command; finally restores the
        // original stream.
        InputStream in = System.in;
        try {
            System.setIn(InputStream.nullInputStream());
            String input = "rcv configure database -password\nSecret_42\nSecret_42\n";
            SqlCli.run(new String[] {"system/oracle@localhost:1521/orcl"}, new BufferedReader(new StringReader(input)));
        } finally {
            System.setIn(in);
        }
        // The wallet file must hold the typed value, and show rman, which reads the seeded AES256
        // row from the fleet database, must still work after the change.
        assertTrue(file("rcv/ORCL/wallet/cwallet.sso").contains("password1=Secret_42"));
        assertTrue(run(ORCL + "rcv show rman").contains("AES256"));
    }

    @Test
    void addRecoveryServiceSubnet() throws Exception {
        // sn.none has no subnet record, so the command must report it as missing.
        assertTrue(run(ORCL + "rcv add recovery_service_subnet -subnet_id sn.none -name n").contains("no subnet sn.none"));
        String out = run(ORCL + "rcv add recovery_service_subnet -subnet_id sn.1 -name n");
        // The new ID is the rest of the output after the 7 characters of "ID is: ".
        String id = out.substring(out.indexOf("ID is: ") + 7).trim();
        assertTrue(file("oci.store/recoveryServiceSubnets/" + id + ".json").contains("\"Active\""), out);
    }

    @Test
    void configureRman() {
        // Three settings run in one script: one valid, one that cannot be configured, and a time
        // with hour 25 that fails the HH:mm:ss check.
        String out = run(ORCL + "rcv configure rman -config_name compression_algorithm -config_value MEDIUM\nrcv show rman\n"
                + "rcv configure rman -config_name node_count -config_value 3\n"
                + "rcv configure rman -config_name preferred_backup_start_time -config_value 25:00:00");
        // (?s) lets .* cross line breaks, so the table row may appear anywhere in the output.
        assertTrue(out.matches("(?s).*compression_algorithm +\\| MEDIUM.*"), out);
        assertTrue(out.contains("node_count cannot be configured") && out.contains("expected the format HH:mm:ss"), out);
    }

    @Test
    void showRmanLeavesNoFleetEngineSession() {
        // Counts the sessions of ORCL's VPC user on the fleet database.
        String count = "connect system/oracle@localhost:1521/fleet\n"
                + "select 'sessions=' || count(*) from information_schema.sessions where user_name = 'VPC_ORCL';";
        String before = run(count);
        assertTrue(run(ORCL + "rcv show rman").contains("AES256"));
        String after = run(count);
        // The regex keeps only sessions=N from each output, so equal counts show that show rman
        // closed its fleet session.
        assertEquals(before.replaceAll("(?s).*(sessions=\\d+).*", "$1"), after.replaceAll("(?s).*(sessions=\\d+).*", "$1"), after);
    }

    @Test
    void showRestoreRangeAndBackup() {
        String before = run(ORCL + "rcv show restore_range");
        // The range seeded for ORCL must be listed before any backup.
        assertTrue(before.contains("2026-12-01 00:00:00"), before);
        String out = run(ORCL + "rcv backup database -level 0\nrcv show restore_range");
        assertFalse(out.contains("RCV-ERROR"), out);
        // After the level 0 backup, splitting on | must yield exactly two more pieces than before.
        assertEquals(before.split("\\|").length + 2, out.split("\\|").length, out);
    }

    @Test
    void restoreRangeOfTheConnectedDatabaseOnly() {
        // Adds a second database with its own user and restore range to the fleet tables; that
        // range must not appear for ORCL.
        run("connect system/oracle@localhost:1521/fleet\ninsert into standin$user_database values ('VPC_OTHER', 't2', 'OTHERDB');\n"
                + "insert into ra_restore_range values ('OTHERDB', timestamp '2026-11-01 00:00:00', timestamp '2026-11-02 00:00:00', null);\ncommit;\n");
        String out = run(ORCL + "rcv show restore_range");
        assertTrue(out.contains("DB Unique Name: ORCL") && !out.contains("2026-11-01"), out);
    }

    @Test
    void backupLevelOtherThan0Or1() {
        String before = run(ORCL + "rcv show restore_range");
        String out = run(ORCL + "rcv backup database -level 2\nrcv show restore_range");
        assertTrue(out.contains("RCV-ERROR: level must be 0 or 1"), out);
        // The output after the error must end with the same restore range listing as before, so
        // the rejected level changed nothing.
        assertTrue(out.endsWith(before.substring(before.indexOf("DB Unique Name"))), out);
    }

    @Test
    void fetchConfig() throws Exception {
        // Deleting tnsnames.ora first makes the test prove that fetch config writes it again;
        // sqlnet.ora must also carry the appended wallet line.
        Files.delete(dir.resolve("rcv/ORCL/network/tnsnames.ora"));
        run(ORCL + "rcv fetch config");
        assertTrue(file("rcv/ORCL/network/tnsnames.ora").contains("RCV_ORCL"));
        assertTrue(file("rcv/ORCL/network/sqlnet.ora").contains("WALLET_LOCATION"));
    }

    @Test
    void help() {
        // help rcv must include the usage line of configure rman.
        assertTrue(run("help rcv").contains("RCV CONFIGURE RMAN -config_name"));
    }
}
