package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The grammar of the words of a command that are not options. The first rule added is the start
 * rule; its value is the command's grammar value.
 */
public final class Grammar {

    private final boolean required;
    private final Map<Id, RuleBuilder> rules;

    Grammar(boolean required, Map<Id, RuleBuilder> rules) {
        this.required = required;
        this.rules = new LinkedHashMap<>(rules);
    }

    RuleBuilder getRule(Id id) {
        return rules.get(id);
    }

    /**
     * @return the value of the start rule over all the tokens, or null when there are none and
     *     the grammar is not required
     * @throws IllegalArgumentException when the tokens do not match
     */
    Object parse(List<String> tokens) {
        if (tokens.isEmpty()) {
            if (required) {
                throw new IllegalArgumentException("Missing arguments");
            }
            return null;
        }
        if (rules.isEmpty()) {
            throw new IllegalArgumentException("Unexpected " + tokens.get(0));
        }
        Map<Integer, Object> ends = new LinkedHashMap<>();
        rules.values().iterator().next().match(this, tokens, 0, ends);
        if (ends.containsKey(tokens.size())) {
            return ends.get(tokens.size());
        }
        int farthest = ends.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
        throw new IllegalArgumentException("Unexpected " + tokens.get(Math.min(farthest, tokens.size() - 1)));
    }
}
