package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import oracle.dbtools.raptor.newscriptrunner.util.help.HelpStrings;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * A group of settings: the options of a type, under the type's name (in lower case).
 */
public final class NameSpace {

    private final Type type;
    private final Map<String, Option<?>> settings;

    private NameSpace(Builder builder) {
        this.type = builder.type;
        Map<String, Option<?>> map = new LinkedHashMap<>();
        type.getOptions().forEach(o -> map.put(o.getName(), o));
        this.settings = Collections.unmodifiableMap(map);
    }

    public static Builder builder(Type type) {
        return new Builder(type);
    }

    public String getName() {
        return type.getName().toLowerCase(Locale.ROOT);
    }

    /** The settings by name, in the order the type declares them. */
    public Map<String, Option<?>> getSettings() {
        return settings;
    }

    /** The other names of the namespace. */
    public Supplier<List<String>> getSynonyms() {
        return type::getAbbrevs;
    }

    /**
     * @param environment the context's environment; a Locale gives the language
     * @return the help text of the setting, from HelpMessages under NAMESPACE.SETTING
     */
    public <E> Optional<String> getSettingDescription(String settingName, E environment) {
        Locale locale = environment instanceof Locale ? (Locale) environment : Locale.getDefault();
        return new HelpStrings(locale).get(SettingPath.of(getName(), settingName).fullPath().toUpperCase(Locale.ROOT));
    }

    public static final class Builder {
        private final Type type;

        private Builder(Type type) {
            this.type = type;
        }

        /** The object (usually the feature) the settings' help belongs to; nothing reads it. */
        public Builder helpContainerFor(Object container) {
            return this;
        }

        public NameSpace build() {
            return new NameSpace(this);
        }
    }
}
