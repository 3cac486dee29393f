package oracle.dbtools.raptor.newscriptrunner.commands.settings.capabilities;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingsContext;

/**
 * The setting is a command, allowing users to show the value of the setting.
 */
public final class ShowCapability implements Capability {
    /**
     * String.valueOf prints a null value as the text "null" instead of throwing.
     */
    private static final Formatter DEFAULT_FORMATTER = (ctx, path, value) -> String.valueOf(value);
    
    private final Formatter formatter;

    /**
     * The formatter is never null. A builder without formatter() falls back to the default, so
     * ShowCommand calls format() without a check.
     */
    private ShowCapability(Builder builder) {
        this.formatter = builder.formatter != null
                ? builder.formatter
                : DEFAULT_FORMATTER;
    }

    public Formatter formatter() {
        return this.formatter;
    }

    /**
     * Creates a default setting capability with default value formatter.
     *
     * @return a setting capability that shows the value immediately.
     */
    public static ShowCapability getDefault() {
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

        public ShowCapability build() {
            return new ShowCapability(this);
        }
    }
}
