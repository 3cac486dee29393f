package oracle.dbtools.versions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The shell's own version, as the build recorded it in the script runner's jar.
 */
public final class SQLclVersion {

    private static final String POM_PROPERTIES = "/META-INF/maven/oracle.dbtools/newscriptrunner/pom.properties";

    private SQLclVersion() {
    }

    public static String getSQLclVersion() {
        try (InputStream in = SQLclVersion.class.getResourceAsStream(POM_PROPERTIES)) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                return p.getProperty("version", "unknown");
            }
        } catch (IOException e) {
            // no recorded version
        }
        return "unknown";
    }
}
