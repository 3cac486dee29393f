package oracle.dbtools.parser;

import java.util.List;

/**
 * Text with its tokens and parse tree.
 */
public class Parsed {

    protected final String src;
    protected final List<LexerToken> tokens;
    protected ParseNode root;

    public Parsed(String src) {
        this.src = src;
        this.tokens = LexerToken.tokenize(src);
    }

    public ParseNode getRoot() {
        return root;
    }

    public List<LexerToken> getTokens() {
        return tokens;
    }

    /** The text of the node, comments inside it included. */
    public String content(ParseNode node) {
        if (node.to <= node.from) {
            return "";
        }
        return src.substring(tokens.get(node.from).begin, tokens.get(node.to - 1).end);
    }
}
