/*
 * Static shortcuts over the package-private builder constructors, so command types, options,
 * grammar rules and expressions can only be declared from outside the package through these calls.
 * seq, choice and plus each wrap several expressions into one composite expression, and var and
 * word give the single-token expressions those composites are built from.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Creates the builders of commands, options and grammars.
 */
public final class Factory {

    /**
     * Never instantiated; every member is a static factory method.
     */
    private Factory() {
    }

    public static TypeBuilder type(Id id) {
        return new TypeBuilder(id);
    }

    public static <T> OptionBuilder<T> option(Id id) {
        return new OptionBuilder<>(id);
    }

    public static WordBuilder word(String word) {
        return new WordBuilder(word);
    }

    public static VarBuilder var(String name) {
        // With a null transformer, VarBuilder.match accepts any one token and keeps its text
        // unchanged as the value.
        return new VarBuilder(name, null);
    }

    public static VarBuilder var(String name, Transformer<String, ?> transformer) {
        return new VarBuilder(name, transformer);
    }

    public static ExpressionBuilder ref(Id id) {
        return new ExpressionBuilder.Ref(id);
    }

    public static RuleBuilder rule(Id id) {
        // GrammarBuilder.add uses putIfAbsent on the id, so a later rule with the same id is
        // ignored.
        return new RuleBuilder(id);
    }

    public static ExpressionBuilder seq(ExpressionBuilder... items) {
        return new ExpressionBuilder.Seq(items);
    }

    public static ExpressionBuilder choice(ExpressionBuilder... items) {
        return new ExpressionBuilder.Choice(items);
    }

    public static ExpressionBuilder plus(ExpressionBuilder... items) {
        return new ExpressionBuilder.Plus(items);
    }

    public static GrammarBuilder grammar() {
        return new GrammarBuilder();
    }
}
