package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The help pages of a command, by path. HELP SET FEEDBACK asks for "set feedback": the words are
 * joined and upper-cased into the path SETFEEDBACK. An empty flag, or one word that names no page,
 * gives the main page.
 */
public final class HelpPages {

    private final String mainPage;
    private final Map<String, String> pages;

    HelpPages(String mainPage, Map<String, String> pages) {
        this.mainPage = mainPage;
        this.pages = pages;
    }

    public Optional<String> get(String flag) {
        String path = flag == null ? "" : flag.trim().replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        if (pages.containsKey(path)) {
            return Optional.of(pages.get(path));
        }
        if (flag == null || !flag.trim().contains(" ")) {
            return Optional.of(mainPage);
        }
        return Optional.empty();
    }
}
