package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The path of a setting: its namespace and its name, such as feedback.sql_id. Paths ignore case,
 * and a setting of the global namespace is known by its name alone (global.feedback is feedback).
 */
public final class SettingPath {

    private static final String GLOBAL = "global";

    private final List<String> segments;

    private SettingPath(List<String> segments) {
        this.segments = List.copyOf(segments);
    }

    /**
     * @param names the segments; each may hold several, separated by dots
     */
    public static SettingPath of(String... names) {
        List<String> segments = new ArrayList<>();
        for (String name : names) {
            for (String segment : name.split("\\.")) {
                if (!segment.isBlank()) {
                    segments.add(segment.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        if (segments.size() > 1 && GLOBAL.equals(segments.get(0))) {
            segments.remove(0);
        }
        return new SettingPath(segments);
    }

    public List<String> segments() {
        return segments;
    }

    /** The segments joined by dots. */
    public String fullPath() {
        return String.join(".", segments);
    }

    @Override
    public String toString() {
        return fullPath();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SettingPath && ((SettingPath) o).segments.equals(segments);
    }

    @Override
    public int hashCode() {
        return segments.hashCode();
    }
}
