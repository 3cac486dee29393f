package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A node of a parse tree: the tokens from..to-1 of the parsed text, the grammar symbols it
 * stands for and its child nodes. A keyword's symbol is its upper-case text in single quotes,
 * such as 'PRIMARY'; a statement's symbol is its kind, such as select or create_table.
 */
public class ParseNode {

    public final int from;
    public final int to;
    private final Set<String> symbols = new LinkedHashSet<>();
    private final List<ParseNode> children = new ArrayList<>();

    public ParseNode(int from, int to, String... symbols) {
        this.from = from;
        this.to = to;
        Collections.addAll(this.symbols, symbols);
    }

    public void addSymbol(String symbol) {
        symbols.add(symbol);
    }

    public void addChild(ParseNode child) {
        children.add(child);
    }

    /** True when the node stands for the symbol. */
    public boolean contains(String symbol) {
        return symbols.contains(symbol);
    }

    public Set<String> getSymbols() {
        return symbols;
    }

    public List<ParseNode> children() {
        return children;
    }

    /** This node and every node below it, parents before children. */
    public Iterable<ParseNode> descendants() {
        List<ParseNode> ret = new ArrayList<>();
        collect(ret);
        return ret;
    }

    private void collect(List<ParseNode> ret) {
        ret.add(this);
        for (ParseNode c : children) {
            c.collect(ret);
        }
    }

    @Override
    public String toString() {
        return "[" + from + "," + to + ") " + symbols;
    }
}
