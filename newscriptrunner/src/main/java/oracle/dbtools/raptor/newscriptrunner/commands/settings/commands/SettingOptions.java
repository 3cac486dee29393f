package oracle.dbtools.raptor.newscriptrunner.commands.settings.commands;

import java.util.Objects;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * An id made from a name: the SET and SHOW types and the rules of their grammars.
 */
public final class SettingOptions implements Id {

    private final String name;

    private SettingOptions(String name) {
        this.name = name;
    }

    public static SettingOptions of(String name) {
        return new SettingOptions(name);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SettingOptions && ((SettingOptions) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
