/*
 * Tests the rcv commands that reach the host: creating the backup user, writing the RMAN
 * environment files, scheduling jobs through the shell's scheduler daemon, the key file permission
 * check, and the refusal to back up while the encryption wallet is closed. Each test runs scripts
 * through RcvShell against the folder that seed prepares once. Tests assert on the captured output
 * or on files written there. The scheduler daemon is stopped once, after all tests.
 */
package oracle.dbtools.extension.rcv;

import static oracle.dbtools.extension.rcv.RcvShell.ORCL;
import static oracle.dbtools.extension.rcv.RcvShell.dir;
import static oracle.dbtools.extension.rcv.RcvShell.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.raptor.scheduler.SchedulerDaemon;

/**
 * The rcv jobs that run the Oracle-home programs (the stand-ins of stubs/bin, ORACLE_HOME in the
 * pom) and the shell's scheduler.
 */
class RcvHostJobsTest {
    @BeforeAll
    static void prepare() throws Exception {
        RcvShell.seed();
    }

    @AfterAll
    static void stopDaemon() throws Exception {
        SchedulerDaemon.command("stop");
    }

    @Test
    void addSysbackupUser() throws Exception {
        // Deleting the connection file first means the test passes only if the command writes it
        // anew; the saved connection name is then used to log in.
        Files.deleteIfExists(dir.resolve("connections/orcl_rcv_conn.properties"));
        String out = run(ORCL + "rcv add sysbackup_user -oracle_sid orcl");
        assertTrue(out.contains("sql -name orcl_rcv_conn"), out);
        out = run("connect -name orcl_rcv_conn\nselect user from dual;");
        // The saved connection must log in as the RCV_SYSBACKUP user.
        assertTrue(out.contains("RCV_SYSBACKUP"), out);
    }

    @Test
    void configureRmanEnv() throws Exception {
        run(ORCL + "rcv configure rman_env");
        String env = Files.readString(dir.resolve("rcv/ORCL/rman_env/rman_env.sh"));
        assertTrue(env.contains("export ORACLE_SID=orcl") && env.contains("export ORACLE_HOME=" + System.getenv("ORACLE_HOME")), env);
        String rman = Files.readString(dir.resolve("rcv/ORCL/rman_env/rcv_restore_template.rman"));
        // The restore template must point at the wallet under the test folder, with the credential
        // alias seeded as RCV_ORCL.
        assertTrue(rman.contains("location=file:" + dir.resolve("rcv/ORCL/wallet") + " credential_alias=RCV_ORCL"), rman);
    }

    @Test
    void schedule() throws Exception {
        // One script adds a two-hour backup schedule, shows it, then tries an interval of 40,
        // which must be rejected.
        String out = run(ORCL + "rcv add schedule -job_type BACKUP -interval 2\nrcv show schedule\nrcv configure schedule -interval 40");
        // With -interval 2 the Quartz-style cron is 0 0 0/2 * * ?, meaning second 0, minute 0,
        // every second hour from hour 0.
        assertTrue(out.contains("Cron:                  0 0 0/2 * * ?") && out.contains("Payload:               rcv fetch config"), out);
        // The rejection of 40 must name the allowed range of 1 to 23 hours.
        assertTrue(out.contains("Next execution time:") && out.contains("between 1 and 23 (hours), not 40"), out);
        assertEquals(0, SchedulerDaemon.command("status"));
        run(ORCL + "rcv configure schedule -interval 3 -start 1");
        String jobs = Files.readString(dir.resolve("scheduler/jobs.tsv"));
        // indexOf from position 1 finding nothing shows that the job name occurs only once, so
        // reconfiguring with -interval 3 -start 1 replaced the row (hours 1/3) instead of adding a
        // second one.
        assertTrue(jobs.startsWith("ORCL_rcv_backup\t0 0 1/3 * * ?") && jobs.indexOf("ORCL_rcv_backup", 1) < 0, jobs);
    }

    @Test
    void daemonStartKeepsSchedulerHomeProperty() throws Exception {
        // The daemon starts with sql.scheduler.home set; finally stops it and clears the property
        // so later tests see the default.
        System.setProperty("sql.scheduler.home", dir.resolve("scheduler.prop").toString());
        try {
            assertEquals(0, SchedulerDaemon.command("start"));
        } finally {
            SchedulerDaemon.command("stop");
            System.clearProperty("sql.scheduler.home");
        }
    }

    @Test
    void filePermissionsCheck() throws Exception {
        assertTrue(run(ORCL + "rcv run checks -name FILE_PERMISSIONS -local").contains("Status: PASS"));
        // Widening key.pem to rw-r--r-- must make the check raise an alert; finally puts 600 back
        // so other tests find the key as before.
        Files.setPosixFilePermissions(dir.resolve("oci/key.pem"), PosixFilePermissions.fromString("rw-r--r--"));
        try {
            String out = run(ORCL + "rcv run checks -name FILE_PERMISSIONS -local");
            assertTrue(out.contains("Status: ALERT") && out.contains("key.pem is not 600"), out);
        } finally {
            Files.setPosixFilePermissions(dir.resolve("oci/key.pem"), PosixFilePermissions.fromString("rw-------"));
        }
    }

    @Test
    void backupNeedsOpenEncryptionWallet() {
        String sys = "connect sys/oracle@localhost:1521/orcl\n";
        // An upsert into the parameter table of the orcl database that sets the encryption wallet
        // status; %s takes CLOSED or OPEN.
        String wallet = "merge into standin$parameter key(kind, name) values ('PARAMETER', 'ENCRYPTION_WALLET_STATUS', '%s');\ncommit;\n";
        try {
            String out = run(sys + String.format(wallet, "CLOSED") + "rcv backup database");
            assertTrue(out.contains("The encryption wallet is not open"), out);
        } finally {
            // The wallet is reopened in finally so later backups are not refused.
            run(sys + String.format(wallet, "OPEN"));
        }
    }
}
