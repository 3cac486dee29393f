package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

/**
 * The help texts of the shell's commands, by help id, from the HelpMessages bundle.
 */
public final class HelpStrings {

    private static final String BUNDLE = "oracle.dbtools.raptor.newscriptrunner.commands.HelpMessages";

    private final Locale locale;

    public HelpStrings(Locale locale) {
        this.locale = locale;
    }

    public Optional<String> get(String helpId) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale, HelpStrings.class.getClassLoader());
            return bundle.containsKey(helpId) ? Optional.of(bundle.getString(helpId)) : Optional.empty();
        } catch (MissingResourceException e) {
            return Optional.empty();
        }
    }
}
