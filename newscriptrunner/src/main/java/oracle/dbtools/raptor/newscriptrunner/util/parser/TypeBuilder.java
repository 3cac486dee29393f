package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Type}; see {@link Factory#type(Id)}.
 */
public class TypeBuilder {

    private final Id id;
    private List<String> abbrevs = List.of();
    private boolean base;
    private final List<Option<?>> options = new ArrayList<>();
    private final List<Type> types = new ArrayList<>();
    private Grammar grammar;

    TypeBuilder(Id id) {
        this.id = id;
    }

    public TypeBuilder abbrevs(String... abbrevs) {
        this.abbrevs = List.of(abbrevs);
        return this;
    }

    /** The type is a base command: one of the added types must follow its name. */
    public TypeBuilder base() {
        this.base = true;
        return this;
    }

    public TypeBuilder add(Option<?> option) {
        options.add(option);
        return this;
    }

    public TypeBuilder add(Type type) {
        types.add(type);
        return this;
    }

    public TypeBuilder set(Grammar grammar) {
        this.grammar = grammar;
        return this;
    }

    public Type build() {
        return new Type(id, abbrevs, base, options, types, grammar);
    }
}
