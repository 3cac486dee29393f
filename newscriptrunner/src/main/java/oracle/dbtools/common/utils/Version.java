package oracle.dbtools.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dotted version number such as 23.4.0.24.5.
 */
public class Version {

    private static final Pattern DOTTED = Pattern.compile("\\d+(\\.\\d+)*");

    private final String version;

    /** The last dotted number in the text (for example the release in a product banner). */
    public Version(String text) {
        Matcher m = DOTTED.matcher(text == null ? "" : text);
        String last = "0";
        while (m.find()) {
            last = m.group();
        }
        version = last;
    }

    @Override
    public String toString() {
        return version;
    }
}
