/*
 * Locates the TNS admin folder and turns its tnsnames.ora into alias and descriptor entries.
 * getTNSEntries resolves the folder, reads the file whole and hands the text to parse. parse scans
 * for each = and the balanced parenthesised block after it.
 */
package oracle.dbtools.raptor.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * Reads the entries of tnsnames.ora from the TNS admin folder: the system property
 * oracle.net.tns_admin, else the environment variable TNS_ADMIN, else
 * $ORACLE_HOME/network/admin.
 */
public final class TNSHelper {

    private TNSHelper() {
    }

    private static Path getTNSAdmin() {
        // A set property, even a blank one, hides TNS_ADMIN; ORACLE_HOME is used only when both
        // yield nothing.
        String dir = System.getProperty("oracle.net.tns_admin", System.getenv("TNS_ADMIN"));
        if ((dir == null || dir.isBlank()) && System.getenv("ORACLE_HOME") != null) {
            dir = Path.of(System.getenv("ORACLE_HOME"), "network", "admin").toString();
        }
        return dir == null || dir.isBlank() ? null : Path.of(dir);
    }

    /** The entries, in file order; null when there is no readable tnsnames.ora. */
    public static ArrayList<TCPTNSEntry> getTNSEntries() {
        Path dir = getTNSAdmin();
        if (dir == null || !Files.isRegularFile(dir.resolve("tnsnames.ora"))) {
            return null;
        }
        try {
            return parse(Files.readString(dir.resolve("tnsnames.ora")));
        } catch (IOException e) {
            // A read failure yields null, as a missing file does.
            return null;
        }
    }

    /** Parses entries "alias[, alias] = (DESCRIPTION = ...)"; # starts a comment. */
    static ArrayList<TCPTNSEntry> parse(String text) {
        ArrayList<TCPTNSEntry> entries = new ArrayList<>();
        String clean = text.replaceAll("#[^\\n]*", "");
        int i = 0;
        while (i < clean.length()) {
            // The next = ends the alias list and the first ( after it opens the descriptor; the =
            // signs inside a descriptor are skipped because the cursor resumes after its closing
            // parenthesis.
            int eq = clean.indexOf('=', i);
            int open = eq < 0 ? -1 : clean.indexOf('(', eq);
            if (open < 0) {
                break;
            }
            int depth = 0;
            int end = open;
            for (; end < clean.length(); end++) {
                char c = clean.charAt(end);
                // Depth reaches zero at the matching close: (A=(B=1)) gives 1, 2, 1, 0 at its four
                // parentheses.
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                if (depth == 0) {
                    break;
                }
            }
            String spec = clean.substring(open, Math.min(end + 1, clean.length())).replaceAll("\\s+", "");
            // Each comma-separated alias gets its own entry with the same descriptor, so
            // "mydb.world, mydb2" yields two entries.
            for (String alias : clean.substring(i, eq).split(",")) {
                if (!alias.isBlank()) {
                    entries.add(new TCPTNSEntry(alias.trim(), spec));
                }
            }
            i = end + 1;
        }
        return entries;
    }
}
