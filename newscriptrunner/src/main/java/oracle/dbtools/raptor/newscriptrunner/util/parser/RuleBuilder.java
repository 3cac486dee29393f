package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A named rule of a grammar: rule = expression. A flattened rule merges the values of the
 * sequences inside it into one list.
 */
public class RuleBuilder {

    private final Id id;
    private ExpressionBuilder expression;
    private boolean flattened;

    RuleBuilder(Id id) {
        this.id = id;
    }

    public Id getId() {
        return id;
    }

    public RuleBuilder flattened() {
        this.flattened = true;
        return this;
    }

    /** The rule has a help text under its own id; no help page reads it yet. */
    public RuleBuilder helpId() {
        return this;
    }

    public RuleBuilder eq(ExpressionBuilder expression) {
        this.expression = expression;
        return this;
    }

    void match(Grammar grammar, List<String> tokens, int pos, Map<Integer, Object> out) {
        if (!flattened) {
            expression.match(grammar, tokens, pos, out);
            return;
        }
        Map<Integer, Object> ends = new java.util.LinkedHashMap<>();
        expression.match(grammar, tokens, pos, ends);
        ends.forEach((end, value) -> out.putIfAbsent(end, flatten(value)));
    }

    private static Object flatten(Object value) {
        if (!(value instanceof ExpressionBuilder.SeqValues)) {
            return value;
        }
        List<Object> flat = new ArrayList<>();
        for (Object item : (List<?>) value) {
            Object inner = flatten(item);
            if (inner instanceof ExpressionBuilder.SeqValues) {
                flat.addAll((List<?>) inner);
            } else {
                flat.add(inner);
            }
        }
        return new ExpressionBuilder.SeqValues(flat);
    }
}
