/*
 * Stand-in for RMAN backing up to the recovery service (stubs/bin/rman runs it): reads the
 * command file, connects to the target database of ORACLE_SID as SYS and to the catalog (the
 * recovery service's database) through the credential alias (TNS_ADMIN's tnsnames.ora and the
 * wallet that its sqlnet.ora names), and records the backup: a level 0 opens a new restore range,
 * a level 1 extends the latest one to now.
 */
package standin.rcv;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleDriver;
import oracle.security.pki.OracleWallet;

/**
 * Writes no backup pieces and copies no data files, unlike RMAN: a run reads only the first BACKUP
 * INCREMENTAL LEVEL 0 or 1 command, ignores every other command in the file, and adds or widens a
 * row of ra_restore_range in the catalog.
 */
public final class Rman {
    private Rman() {
    }

    public static void main(String[] args) {
        try {
            System.exit(run(args));
        } catch (Exception e) {
            System.out.println("RMAN-00571: " + e.getMessage());
            System.exit(1);
        }
    }

    private static String arg(String[] args, String name) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equalsIgnoreCase(name)) {
                return args[i + 1];
            }
        }
        throw new IllegalArgumentException("missing " + name);
    }

    /** The text of the balanced parentheses after NAME = in the file. */
    private static String value(Path file, String name) throws IOException {
        String text = Files.readString(file);
        Matcher m = Pattern.compile("(?im)^\\s*" + Pattern.quote(name) + "\\s*=\\s*").matcher(text);
        if (!m.find()) {
            throw new IllegalArgumentException(name + " not found in " + file);
        }
        int depth = 0;
        int i = m.end();
        StringBuilder sb = new StringBuilder();
        do {
            char c = text.charAt(i++);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        } while (depth > 0 && i < text.length());
        return sb.toString();
    }

    static int run(String[] args) throws Exception {
        String alias = arg(args, "catalog").replaceFirst("^/@", "");
        String script = Files.readString(Paths.get(arg(args, "cmdfile")));
        Matcher level = Pattern.compile("(?i)backup\\s+incremental\\s+level\\s+([01])").matcher(script);
        if (!level.find()) {
            throw new IllegalArgumentException("no backup command in the command file");
        }
        Path tnsAdmin = Paths.get(System.getenv("TNS_ADMIN"));
        String descriptor = value(tnsAdmin.resolve("tnsnames.ora"), alias);
        Matcher dir = Pattern.compile("(?i)DIRECTORY=([^)]+)").matcher(value(tnsAdmin.resolve("sqlnet.ora"), "WALLET_LOCATION"));
        if (!dir.find()) {
            throw new IllegalArgumentException("no wallet in sqlnet.ora");
        }
        OracleWallet wallet = new OracleWallet();
        wallet.open(dir.group(1), null);
        String user = null;
        String password = null;
        for (String id : wallet.getSecretStore().getCredentialIds()) {
            if (new String(wallet.getSecretStore().getSecret("oracle.security.client.connect_string" + id)).equalsIgnoreCase(alias)) {
                user = new String(wallet.getSecretStore().getSecret("oracle.security.client.username" + id));
                password = new String(wallet.getSecretStore().getSecret("oracle.security.client.password" + id));
            }
        }
        String db;
        // The target is always ORACLE_SID on localhost as SYS, and any TARGET argument is ignored,
        // unlike RMAN, which connects to the target it is given.
        try (Connection target = DriverManager.getConnection("jdbc:oracle:thin:@//localhost/" + System.getenv("ORACLE_SID"),
                "SYS", OracleDriver.ADMIN_PASSWORD);
             ResultSet rs = target.createStatement().executeQuery("select db_unique_name from v$database")) {
            rs.next();
            db = rs.getString(1);
        }
        System.out.println("connected to target database: " + db);
        try (Connection catalog = DriverManager.getConnection("jdbc:oracle:thin:@" + descriptor, user, password)) {
            System.out.println("connected to recovery catalog database");
            System.out.println("Starting backup (level " + level.group(1) + ")");
            Timestamp now = new Timestamp(System.currentTimeMillis());
            if (level.group(1).equals("1") && extend(catalog, db, now)) {
                System.out.println("Finished backup");
                return 0;
            }
            try (PreparedStatement ps = catalog.prepareStatement(
                    "insert into ra_restore_range(db_unique_name, low_time, high_time) values (?, ?, ?)")) {
                ps.setString(1, db);
                ps.setTimestamp(2, now);
                ps.setTimestamp(3, now);
                ps.executeUpdate();
            }
        }
        System.out.println("Finished backup");
        return 0;
    }

    private static boolean extend(Connection catalog, String db, Timestamp now) throws SQLException {
        try (PreparedStatement ps = catalog.prepareStatement("update ra_restore_range set high_time = ? where upper(db_unique_name) = upper(?)"
                + " and low_time = (select max(low_time) from ra_restore_range where upper(db_unique_name) = upper(?))")) {
            ps.setTimestamp(1, now);
            ps.setString(2, db);
            ps.setString(3, db);
            return ps.executeUpdate() > 0;
        }
    }
}
