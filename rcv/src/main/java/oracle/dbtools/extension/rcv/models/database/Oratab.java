/*
 * Looks up an Oracle home in the oratab file, preferring an exact SID match over a
 * case-insensitive match on the unique name; an unreadable file or a read error gives empty.
 */
package oracle.dbtools.extension.rcv.models.database;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * The oratab file (ORATAB, else /etc/oratab): lines of sid:oracle_home:flag.
 */
public final class Oratab {
    private Oratab() {
    }

    /** The home of the line for the SID, else of the line for the unique name. */
    public static Optional<String> getOracleHome(String dbUniqueName, String oracleSid) {
        String env = System.getenv("ORATAB");
        // The ORATAB environment variable, when set, replaces the default path.
        Path file = Paths.get(env == null ? "/etc/oratab" : env);
        if (!Files.isReadable(file)) {
            return Optional.empty();
        }
        String byName = null;
        try {
            for (String line : Files.readAllLines(file)) {
                String[] parts = line.trim().split(":");
                // Comment lines, and lines with fewer than two colon-separated fields, are
                // skipped.
                if (line.trim().startsWith("#") || parts.length < 2) {
                    continue;
                }
                // An exact, case-sensitive SID match returns at once, even after an earlier match
                // on the unique name.
                if (parts[0].equals(oracleSid)) {
                    return Optional.of(parts[1]);
                }
                // Only the first line that matches the unique name is kept, as the fallback.
                if (byName == null && parts[0].equalsIgnoreCase(dbUniqueName)) {
                    byName = parts[1];
                }
            }
        } catch (IOException e) {
            return Optional.empty();
        }
        return Optional.ofNullable(byName);
    }
}
