package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;
import java.util.Map;

/**
 * A keyword of a grammar: one token equal to the word or one of its abbreviations, in any case.
 * Its value is the word itself.
 */
public class WordBuilder extends ExpressionBuilder {

    private final String word;
    private List<String> abbrevs = List.of();

    WordBuilder(String word) {
        this.word = word;
    }

    public WordBuilder abbrevs(String... abbrevs) {
        this.abbrevs = List.of(abbrevs);
        return this;
    }

    /** The word has a help text under its own id; no help page reads it yet. */
    public WordBuilder helpId() {
        return this;
    }

    @Override
    void match(Grammar grammar, List<String> tokens, int pos, Map<Integer, Object> out) {
        if (pos < tokens.size()) {
            String token = tokens.get(pos);
            if (word.equalsIgnoreCase(token) || abbrevs.stream().anyMatch(token::equalsIgnoreCase)) {
                out.putIfAbsent(pos + 1, word);
            }
        }
    }

    @Override
    public String toString() {
        return word;
    }
}
