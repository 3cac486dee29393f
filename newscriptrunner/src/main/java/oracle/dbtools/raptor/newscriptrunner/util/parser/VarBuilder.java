package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * A variable of a grammar: any one token, turned into its value by the transformer. A token the
 * transformer rejects does not match.
 */
public class VarBuilder extends ExpressionBuilder {

    private final String name;
    private final Transformer<String, ?> transformer;

    VarBuilder(String name, Transformer<String, ?> transformer) {
        this.name = name;
        this.transformer = transformer;
    }

    /** The variable has a help text under its own id; no help page reads it yet. */
    public VarBuilder helpId() {
        return this;
    }

    /** The completers of the variable's values; the shell reads lines without completion. */
    public VarBuilder completer(SemanticCompleter... completers) {
        return this;
    }

    @Override
    void match(Grammar grammar, List<String> tokens, int pos, Map<Integer, Object> out) {
        if (pos < tokens.size()) {
            String token = tokens.get(pos);
            try {
                out.putIfAbsent(pos + 1, transformer == null ? token : transformer.transform(token));
            } catch (RuntimeException e) {
                // not a value of this variable
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
