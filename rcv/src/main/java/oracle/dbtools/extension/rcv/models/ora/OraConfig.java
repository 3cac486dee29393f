/*
 * Parses Oracle Net parameter text into a list of top-level Node trees with a single cursor, pos,
 * over text. load blanks comment lines and joins the rest. parse uses skip and word to read names,
 * and value reads either a parenthesized list of children, recursing for nested groups, or a plain
 * value. Lookups go through getNode, which matches comma-joined aliases with case ignored, and
 * getDescriptor rebuilds the parenthesized text from the tree.
 */
package oracle.dbtools.extension.rcv.models.ora;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * An Oracle Net parameter file (tnsnames.ora, listener.ora, sqlnet.ora): entries of the form
 * NAME = value or NAME = (KEY = value)(KEY = (...)). A missing file reads as empty.
 */
public class OraConfig {
    private final List<Node<String>> entries = new ArrayList<>();
    private String text;
    private int pos;

    private OraConfig(String text) {
        this.text = text;
    }

    public static OraConfig load(String path) {
        String text = "";
        try {
            text = String.join("\n", Files.readAllLines(Paths.get(path)).stream()
                    .map(l -> l.trim().startsWith("#") ? "" : l).toList());
        } catch (IOException e) {
            // a missing file has no entries
        }
        OraConfig config = new OraConfig(text);
        config.parse();
        return config;
    }

    private void parse() {
        // skip both moves past whitespace and returns pos, so the loop ends once only whitespace
        // is left.
        while (skip() < text.length()) {
            String name = word();
            // An empty word means pos sits on '(', ')' or '=', which cannot start a name; stepping
            // over one character keeps the loop from spinning on it.
            if (name.isEmpty()) {
                pos++;
                continue;
            }
            Node<String> node = new Node<>(name);
            // A name with no '=' after it is still kept, as an entry with no value and no
            // children.
            if (skip() < text.length() && text.charAt(pos) == '=') {
                pos++;
                value(node);
            }
            entries.add(node);
        }
    }

    private int skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    private String word() {
        skip();
        int start = pos;
        // Names stop at whitespace or any of ( ) =, so "A,B = x" yields the single name "A,B",
        // which getNode later splits.
        while (pos < text.length() && "()=".indexOf(text.charAt(pos)) < 0 && !Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private void value(Node<String> node) {
        if (skip() < text.length() && text.charAt(pos) == '(') {
            // Each pass reads one (KEY = value) group; e.g. (A=1)(B=(C=2)) gives children A with
            // value 1 and B holding child C with value 2, and the loop stops at the first
            // character that is not '('.
            while (skip() < text.length() && text.charAt(pos) == '(') {
                pos++;
                Node<String> child = new Node<>(word());
                if (skip() < text.length() && text.charAt(pos) == '=') {
                    pos++;
                    value(child);
                }
                // A missing ')' is tolerated: parsing simply goes on from the current character.
                if (skip() < text.length() && text.charAt(pos) == ')') {
                    pos++;
                }
                node.getChildren().add(child);
            }
        } else {
            int start = pos;
            // A plain value ends at ')' or a newline, so NAME = value must fit on one line; trim
            // removes the blanks around it.
            while (pos < text.length() && text.charAt(pos) != ')' && text.charAt(pos) != '\n') {
                pos++;
            }
            node.setValue(text.substring(start, pos).trim());
        }
    }

    public List<Node<String>> getEntries() {
        return entries;
    }

    /** The entry of that name (any case), or null. */
    public Node<String> getNode(String name) {
        for (Node<String> entry : entries) {
            // An entry named A,B matches a lookup of A or of B, case ignored; the first matching
            // entry in file order wins.
            for (String alias : entry.getName().split(",")) {
                if (alias.equalsIgnoreCase(name)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public String getParameterValue(Node<String> node) {
        return node.getValue();
    }

    /** The text of an entry's value as written, such as a connect descriptor. */
    public String getDescriptor(Node<String> node) {
        StringBuilder sb = new StringBuilder();
        for (Node<String> child : node.getChildren()) {
            // Leaf children print their value and others recurse, so (A = 1)(B = (C = 2)) comes
            // back as (A=1)(B=(C=2)) with whitespace gone; an entry with only a plain value gives
            // an empty string.
            sb.append('(').append(child.getName()).append('=');
            sb.append(child.getChildren().isEmpty() ? child.getValue() : getDescriptor(child));
            sb.append(')');
        }
        return sb.toString();
    }
}
