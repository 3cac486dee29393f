package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;

/**
 * A command (or a sub-command of a base command): its name and abbreviations, its options, its
 * sub-commands when it is a base, and the grammar of its other words.
 */
public final class Type implements NamedItem {

    private final Id id;
    private final List<String> abbrevs;
    private final boolean base;
    private final List<Option<?>> options;
    private final List<Type> types;
    private final Grammar grammar;

    Type(Id id, List<String> abbrevs, boolean base, List<Option<?>> options, List<Type> types, Grammar grammar) {
        this.id = id;
        this.abbrevs = List.copyOf(abbrevs);
        this.base = base;
        this.options = List.copyOf(options);
        this.types = List.copyOf(types);
        this.grammar = grammar;
    }

    public Id getId() {
        return id;
    }

    @Override
    public String getName() {
        return id.getName();
    }

    public List<String> getAbbrevs() {
        return abbrevs;
    }

    /** A base command is followed by one of its sub-commands. */
    public boolean isBase() {
        return base;
    }

    public List<Option<?>> getOptions() {
        return options;
    }

    public List<Type> getTypes() {
        return types;
    }

    /** @return the grammar of the words that are not options, or null */
    public Grammar getGrammar() {
        return grammar;
    }

    /** @return true when the word is this type's name or one of its abbreviations, in any case */
    public boolean isNamedBy(String word) {
        return getName().equalsIgnoreCase(word) || abbrevs.stream().anyMatch(word::equalsIgnoreCase);
    }

    @Override
    public String toString() {
        return getName();
    }
}
