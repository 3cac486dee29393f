package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.global.GlobalOptions;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.global.SetFeedBack;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.util.SettingPathResolver;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;

/**
 * The settings of one context (a service of the context): the namespaces, and the value of each
 * setting. A value is kept in the context's properties under the setting's full path (feedback,
 * feedback.sql_id), so the context's own accessors and the settings meet on one key.
 */
public final class Settings {

    /** A part of the shell that adds its namespaces of settings. */
    public interface Feature {
        void configure(Builder builder);
    }

    private final ScriptRunnerContext ctx;
    private final List<NameSpace> nameSpaces;
    private final Map<SettingPath, Option<?>> settings = new LinkedHashMap<>();
    private SettingPathResolver resolver;

    private Settings(ScriptRunnerContext ctx, List<NameSpace> nameSpaces) {
        this.ctx = ctx;
        this.nameSpaces = Collections.unmodifiableList(nameSpaces);
        for (NameSpace ns : nameSpaces) {
            for (Option<?> option : ns.getSettings().values()) {
                settings.putIfAbsent(SettingPath.of(ns.getName(), option.getName()), option);
            }
        }
    }

    /** The shell's settings for a context: the GLOBAL namespace, then each built-in feature's. */
    public static Settings of(ScriptRunnerContext ctx) {
        Builder builder = builder(ctx).addNameSpace(NameSpace.builder(GlobalOptions.createType()).build());
        new SetFeedBack().configure(builder);
        return builder.build();
    }

    public static Builder builder(ScriptRunnerContext ctx) {
        return new Builder(ctx);
    }

    /** @return the setting's own path, for the path or one of its aliases */
    public synchronized Optional<SettingPath> canonicalOf(SettingPath path) {
        if (resolver == null) {
            resolver = SettingPathResolver.from(this);
        }
        return resolver.canonicalOf(path);
    }

    /** @return the setting at the path or at one of its aliases */
    public Optional<Option<?>> getSetting(SettingPath path) {
        return canonicalOf(path).map(settings::get);
    }

    /** @return the setting's value in the context, else its default value, or null */
    public Object getSettingValue(SettingPath path) {
        Optional<SettingPath> canonical = canonicalOf(path);
        if (canonical.isEmpty()) {
            return null;
        }
        Object value = ctx.getProperty(canonical.get().fullPath());
        return value != null ? value : settings.get(canonical.get()).getDefaultValue();
    }

    public void setValue(SettingPath path, Object value) {
        SettingPath canonical = canonicalOf(path).orElse(path);
        ctx.putProperty(canonical.fullPath(), value);
    }

    /** Every setting by its full path, namespace by namespace. */
    public Map<SettingPath, Option<?>> getAllSettings() {
        return Collections.unmodifiableMap(settings);
    }

    public Optional<NameSpace> getNameSpace(String name) {
        return nameSpaces.stream()
                .filter(ns -> ns.getName().equalsIgnoreCase(name) || ns.getSynonyms().get().stream().anyMatch(name::equalsIgnoreCase))
                .findFirst();
    }

    public List<NameSpace> getNameSpaces() {
        return nameSpaces;
    }

    public static final class Builder {
        private final ScriptRunnerContext ctx;
        private final List<NameSpace> nameSpaces = new ArrayList<>();

        private Builder(ScriptRunnerContext ctx) {
            this.ctx = ctx;
        }

        public Builder addNameSpace(NameSpace nameSpace) {
            nameSpaces.add(nameSpace);
            return this;
        }

        public Settings build() {
            return new Settings(ctx, nameSpaces);
        }
    }
}
