package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a {@link Grammar}; see {@link Factory#grammar()}.
 */
public class GrammarBuilder {

    private boolean required;
    private final Map<Id, RuleBuilder> rules = new LinkedHashMap<>();

    GrammarBuilder() {
    }

    /** The type of the grammar's value; nothing reads it. */
    public GrammarBuilder dataType(Class<?> dataType) {
        return this;
    }

    public GrammarBuilder add(RuleBuilder rule) {
        rules.putIfAbsent(rule.getId(), rule);
        return this;
    }

    /** The command needs words that match the grammar. */
    public GrammarBuilder required() {
        this.required = true;
        return this;
    }

    public Grammar build() {
        return new Grammar(required, rules);
    }
}
