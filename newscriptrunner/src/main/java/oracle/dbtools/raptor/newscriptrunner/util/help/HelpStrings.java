/*
 * Looks up a help text by id, first in the shared bundle, then in the Help bundle of each
 * container's package, in list order, stopping at the first that has the id. A bundle that cannot
 * be loaded counts as having no text, not as an error.
 */
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

/**
 * The help texts of the shell's commands, by help id, from the HelpMessages bundle, then from the
 * Help bundle in the package of each help container (an extension's command).
 */
public final class HelpStrings {

    private static final String BUNDLE = "oracle.dbtools.raptor.newscriptrunner.commands.HelpMessages";

    private final Locale locale;
    private final List<Object> containers;

    public HelpStrings(Locale locale) {
        this(locale, List.of());
    }

    public HelpStrings(Locale locale, List<Object> containers) {
        this.locale = locale;
        this.containers = containers;
    }

    public Optional<String> get(String helpId) {
        Optional<String> text = get(BUNDLE, HelpStrings.class.getClassLoader(), helpId);
        // The containers are asked only while no text has been found, so the shared bundle's text
        // wins over any container's for the same id.
        for (int i = 0; text.isEmpty() && i < containers.size(); i++) {
            Class<?> type = containers.get(i).getClass();
            // Each container's bundle is loaded through that class's own class loader, so a
            // command loaded apart from this class can supply its own Help bundle.
            text = get(type.getPackageName() + ".Help", type.getClassLoader(), helpId);
        }
        return text;
    }

    private Optional<String> get(String bundleName, ClassLoader loader, String helpId) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale, loader);
            // containsKey also looks in the parent bundles of the locale chain, so a key found
            // only in the base bundle still counts.
            return bundle.containsKey(helpId) ? Optional.of(bundle.getString(helpId)) : Optional.empty();
        } catch (MissingResourceException e) {
            return Optional.empty();
        }
    }
}
