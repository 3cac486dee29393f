/*
 * Expressions match a token list by collecting every end position reachable from a start position,
 * with one value per end, in a map whose insertion order ranks preferred matches first. Seq
 * threads each reachable end of one item into the next item; Choice lets each alternative add its
 * ends in turn; Plus repeats its item while it consumes tokens; Ref looks its rule up in the
 * grammar at match time. Because each writer uses putIfAbsent, the first value recorded for an end
 * wins, so the order of items and alternatives decides which parse is kept.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * An expression of a {@link Grammar}: a word, a variable, a reference to a rule, or a sequence,
 * choice or repetition of expressions. Build them through {@link Factory}.
 */
public abstract class ExpressionBuilder {

    /**
     * Package-private, so only this package can define kinds of expression.
     */
    ExpressionBuilder() {
    }

    /**
     * Matches this expression against the tokens from position pos.
     *
     * @param out receives, for each position where a match ends, the value of the first match
     *     ending there; preferred matches come first
     */
    abstract void match(Grammar grammar, List<String> tokens, int pos, Map<Integer, Object> out);

    /** The values of a sequence: flattened rules merge them into their own. */
    static final class SeqValues extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;

        SeqValues(List<Object> values) {
            super(values);
        }
    }

    static final class Seq extends ExpressionBuilder {
        private final List<ExpressionBuilder> items;

        Seq(ExpressionBuilder... items) {
            this.items = List.of(items);
        }

        @Override
        void match(Grammar grammar, List<String> tokens, int pos, Map<Integer, Object> out) {
            // current maps each position reached so far to the values matched on the way there,
            // starting with an empty list at pos; if an item matches from no position, next is
            // empty and the whole sequence matches nothing.
            Map<Integer, List<Object>> current = new LinkedHashMap<>();
            current.put(pos, List.of());
            for (ExpressionBuilder item : items) {
                Map<Integer, List<Object>> next = new LinkedHashMap<>();
                for (Map.Entry<Integer, List<Object>> e : current.entrySet()) {
                    Map<Integer, Object> ends = new LinkedHashMap<>();
                    item.match(grammar, tokens, e.getKey(), ends);
                    for (Map.Entry<Integer, Object> end : ends.entrySet()) {
                        List<Object> values = new ArrayList<>(e.getValue());
                        values.add(end.getValue());
                        // For two paths to the same position, the one from the earlier current
                        // entry, or the item's earlier ending, is kept.
                        next.putIfAbsent(end.getKey(), values);
                    }
                }
                current = next;
            }
            // Ends of the whole sequence are added after any ends already in out, and cannot
            // replace them.
            current.forEach((end, values) -> out.putIfAbsent(end, new SeqValues(values)));
        }
    }

    static final class Choice extends ExpressionBuilder {
        private final List<ExpressionBuilder> items;

        Choice(ExpressionBuilder... items) {
            this.items = List.of(items);
        }

        @Override
        void match(Grammar grammar, List<String> tokens, int pos, Map<Integer, Object> out) {
            // Alternatives are tried in order and share out, so for an end reached by several of
            // them the earliest alternative's value is kept.
            for (ExpressionBuilder item : items) {
                item.match(grammar, tokens, pos, out);
            }
        }
    }

    /** One or more of an expression; its value is the list of their values, longest first. */
    static final class Plus extends ExpressionBuilder {
        private final ExpressionBuilder item;

        Plus(ExpressionBuilder... items) {
            // Several items form an implicit sequence that repeats as a unit.
            this.item = items.length == 1 ? items[0] : new Seq(items);
        }

        @Override
        void match(Grammar grammar, List<String> tokens, int pos, Map<Integer, Object> out) {
            // all is ordered by descending end, so the longest repetition reaches out first: an
            // item matching one token over "a b c" from 0 adds ends 3, 2 and 1 in that order, with
            // three, two and one values.
            Map<Integer, List<Object>> all = new TreeMap<>(Collections.reverseOrder());
            Map<Integer, List<Object>> frontier = new LinkedHashMap<>();
            frontier.put(pos, List.of());
            while (!frontier.isEmpty()) {
                Map<Integer, List<Object>> next = new LinkedHashMap<>();
                for (Map.Entry<Integer, List<Object>> e : frontier.entrySet()) {
                    Map<Integer, Object> ends = new LinkedHashMap<>();
                    item.match(grammar, tokens, e.getKey(), ends);
                    for (Map.Entry<Integer, Object> end : ends.entrySet()) {
                        // Only ends that move forward and are new are kept, which stops a
                        // zero-token match or a position already reached from looping; each end
                        // keeps the first value list found for it.
                        if (end.getKey() > e.getKey() && !all.containsKey(end.getKey())) {
                            List<Object> values = new ArrayList<>(e.getValue());
                            values.add(end.getValue());
                            all.put(end.getKey(), values);
                            next.putIfAbsent(end.getKey(), values);
                        }
                    }
                }
                frontier = next;
            }
            all.forEach(out::putIfAbsent);
        }
    }

    static final class Ref extends ExpressionBuilder {
        private final Id id;

        Ref(Id id) {
            this.id = id;
        }

        @Override
        void match(Grammar grammar, List<String> tokens, int pos, Map<Integer, Object> out) {
            // The rule is looked up on each match rather than when the expression is built, so a
            // rule may refer to one defined later or to itself; an unknown id fails only when
            // matching reaches it.
            RuleBuilder rule = grammar.getRule(id);
            if (rule == null) {
                throw new IllegalStateException("No rule " + id.getName() + " in the grammar");
            }
            rule.match(grammar, tokens, pos, out);
        }
    }
}
