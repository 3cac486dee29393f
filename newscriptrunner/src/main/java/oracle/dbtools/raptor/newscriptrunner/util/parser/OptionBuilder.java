/*
 * Gathers an option's id, abbreviations and flag setting on top of the inherited attribute
 * settings. build copies these into a private OptionImpl and runs validate before handing it out.
 * ParsedCommand then matches a typed -word against the option's name or any abbreviation, ignoring
 * case, and treats a flag as taking no value word.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;
import java.util.function.Supplier;

/**
 * Builds an {@link Option}; see {@link Factory#option(Id)}.
 *
 * @param <T> the type of the option's value
 */
public class OptionBuilder<T> extends AttributeBuilder<OptionBuilder<T>> {

    private final Id id;
    private List<String> abbrevs = List.of();
    private boolean flag;

    OptionBuilder(Id id) {
        this.id = id;
    }

    public OptionBuilder<T> abbrevs(String... abbrevs) {
        // Each call replaces the earlier abbreviations, and List.of throws NullPointerException on
        // a null element.
        this.abbrevs = List.of(abbrevs);
        return this;
    }

    /** The option is a flag: a Boolean that is true when named. */
    public OptionBuilder<T> flag() {
        this.flag = true;
        // Also fixes the value type to Boolean, because ParsedCommand stores Boolean.TRUE for a
        // named flag instead of reading the next word.
        return dataType(Boolean.class);
    }

    @SuppressWarnings("unchecked")
    public <R> Option<R> build() {
        OptionImpl<R> option = new OptionImpl<>(this);
        // Validation runs on the finished option, after every builder field has been copied into
        // it.
        validate(option);
        return option;
    }

    private static final class OptionImpl<T> extends AttributeImpl<T> implements Option<T> {
        private final Id id;
        private final List<String> abbrevs;
        private final boolean flag;

        OptionImpl(OptionBuilder<?> builder) {
            super(builder);
            this.id = builder.id;
            this.abbrevs = builder.abbrevs;
            this.flag = builder.flag;
        }

        @Override
        public Id getId() {
            return id;
        }

        @Override
        public String getName() {
            return id.getName();
        }

        @Override
        public boolean isFlag() {
            return flag;
        }

        @Override
        public Supplier<List<String>> getSynonyms() {
            // The supplier returns the same list on each call, so the synonyms are fixed once the
            // option is built.
            return () -> abbrevs;
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
