package oracle.dbtools.common.utils;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dotted version number such as 23.4.0.24.5, compared part by part.
 */
public class Version implements Comparable<Version> {

    private static final Pattern DOTTED = Pattern.compile("\\d+(\\.\\d+)*");

    private final int[] parts;

    /** The last dotted number in the text (for example the release in a product banner). */
    public Version(String text) {
        Matcher m = DOTTED.matcher(text == null ? "" : text);
        String last = "0";
        while (m.find()) {
            last = m.group();
        }
        parts = Arrays.stream(last.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    public int getMajor() {
        return parts[0];
    }

    @Override
    public int compareTo(Version other) {
        return Arrays.compare(parts, other.parts);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && Arrays.equals(parts, ((Version) o).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        return String.join(".", Arrays.stream(parts).mapToObj(String::valueOf).toArray(String[]::new));
    }
}
