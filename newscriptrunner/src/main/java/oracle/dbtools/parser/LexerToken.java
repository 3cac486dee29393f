/*
 * Splits SQL text into a flat list of tokens in one left-to-right scan. Each token records its
 * kind, its exact text and its offsets in the source, so that a token range can be mapped back to
 * the original text. Whitespace and comments only move the position forward and make no token. An
 * unclosed string, quoted identifier or block comment runs to the end of the text instead of
 * failing.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A token of SQL text, with its place in the text: a word, a quoted identifier, a string, a
 * number or one punctuation character. Whitespace and comments make no token.
 */
public class LexerToken {

    public enum Kind { WORD, QUOTED, STRING, NUMBER, PUNCT }

    public final Kind kind;
    public final String text;
    /**
     * begin is the offset of the first character and end the offset just past the last, so
     * src.substring(begin, end) equals text.
     */
    public final int begin;
    public final int end;

    public LexerToken(Kind kind, String text, int begin, int end) {
        this.kind = kind;
        this.text = text;
        this.begin = begin;
        this.end = end;
    }

    @Override
    public String toString() {
        return text;
    }

    public static List<LexerToken> tokenize(String src) {
        List<LexerToken> ret = new ArrayList<>();
        int i = 0;
        int n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && src.charAt(i + 1) == '-') {
                while (i < n && src.charAt(i) != '\n') i++;
            } else if (c == '/' && i + 1 < n && src.charAt(i + 1) == '*') {
                int close = src.indexOf("*/", i + 2);
                i = close < 0 ? n : close + 2;
            } else if (c == '\'' || ((c == 'q' || c == 'Q' || c == 'n' || c == 'N') && i + 1 < n && src.charAt(i + 1) == '\'')) {
                // A q, Q, n or N prefix is skipped so that i sits on the opening quote, but start
                // still covers the prefix, so the token text includes it.
                if (c != '\'') i++;
                if ((c == 'q' || c == 'Q') && i + 1 < n) {
                    char open = src.charAt(i + 1);
                    // For q-quotes the character after the quote picks the closing one: [ { ( <
                    // pair with ] } ) >, and any other character closes itself. The string ends
                    // where that character is followed by a quote, so q'[it's]' ends at ]'.
                    char close = open == '[' ? ']' : open == '{' ? '}' : open == '(' ? ')' : open == '<' ? '>' : open;
                    int e = src.indexOf(close + "'", i + 2);
                    i = e < 0 ? n : e + 2;
                } else {
                    i++;
                    while (i < n) {
                        if (src.charAt(i) == '\'') {
                            // Two quotes in a row are an escaped quote, so 'it''s' is one token; a
                            // single quote ends the string.
                            if (i + 1 < n && src.charAt(i + 1) == '\'') { i += 2; continue; }
                            i++;
                            break;
                        }
                        i++;
                    }
                }
                ret.add(new LexerToken(Kind.STRING, src.substring(start, i), start, i));
            } else if (c == '"') {
                int e = src.indexOf('"', i + 1);
                i = e < 0 ? n : e + 1;
                ret.add(new LexerToken(Kind.QUOTED, src.substring(start, i), start, i));
            } else if (Character.isLetter(c) || c == '_' || c == '$' || c == '#') {
                while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || "_$#".indexOf(src.charAt(i)) >= 0)) i++;
                ret.add(new LexerToken(Kind.WORD, src.substring(start, i), start, i));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1)))) {
                while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) i++;
                // Digits and dots in any mix make one number, so 1.2.3 is one token; a leading dot
                // counts only before a digit, and a lone dot is punctuation.
                ret.add(new LexerToken(Kind.NUMBER, src.substring(start, i), start, i));
            } else {
                // Any other character, including each character of an operator such as := or ||,
                // becomes its own one-character PUNCT token.
                i++;
                ret.add(new LexerToken(Kind.PUNCT, String.valueOf(c), start, i));
            }
        }
        return ret;
    }
}
