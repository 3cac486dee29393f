package oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingsContext;

/**
 * The setting capability can store the setting with its value using the set settings syntax.
 */
public final class StoreCapability implements Capability {
    /**
     * Path and value are wrapped in double quotes as given. For a path printing as a.b and value
     * 10 the output is: set "a.b" "10".
     */
    private static final Formatter DEFAULT_FORMATTER = (ctx, path, value) -> "set \"" + path + "\" \"" + value + "\"";

    private final Formatter formatter;

    /**
     * This uses the same fallback as ShowCapability, so a formatter is always present after
     * construction.
     */
    private StoreCapability(Builder builder) {
        this.formatter = builder.formatter != null
                ? builder.formatter
                : DEFAULT_FORMATTER;
    }

    public Formatter formatter() {
        return this.formatter;
    }

    /**
     * Creates a default store capability with default value formatter.
     *
     * @return a store capability that writes the setting as a set command.
     */
    public static StoreCapability getDefault() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Formatter formatter;

        private Builder() {}

        public Builder formatter(Formatter formatter) {
            this.formatter = formatter;
            return this;
        }

        public StoreCapability build() {
            return new StoreCapability(this);
        }
    }
}
