/*
 * Turns one file's parse tree, as an ANTLR tree walker visits it, into a flat list of
 * RawComponents and a list of syntax errors. The components stack holds the open components, so
 * each new component gets the enclosing one as its parent and each group or parameter lands on the
 * innermost one. The groups stack supplies the group of each parameter. Enter and exit callbacks
 * must come in pairs, because each exit pops what its enter pushed. Callers read the results
 * through the getters after the walk.
 */
package oracle.apexlang;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;

import oracle.apexlang.antlr.APEXLangParser;
import oracle.apexlang.antlr.APEXLangParserBaseListener;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.ComponentGroup;
import oracle.apexlang.core.Range;
import oracle.apexlang.core.RawComponent;
import oracle.apexlang.core.RawParameter;

import org.antlr.v4.runtime.Token;

/**
 * Walks the parse tree of one file and builds its RawComponents, in source order (a parent before
 * its children), each with its groups and "key: value" parameters.
 */
public class APEXLangListener extends APEXLangParserBaseListener {
    private final String filename;
    private final List<APEXLangSyntaxError> errors = new ArrayList<>();
    /**
     * Every component in the order it was entered; unlike the components deque, entries stay here
     * after their exit.
     */
    private final List<RawComponent> rawComponents = new ArrayList<>();
    /**
     * Open components with the innermost on top: peek gives the parent for a new component and the
     * target for groups and parameters, and it is null at top level.
     */
    private final Deque<RawComponent> components = new ArrayDeque<>();
    /**
     * Names of the open groups with the innermost on top; the top one is the group of a parameter.
     */
    private final Deque<String> groups = new ArrayDeque<>();

    public APEXLangListener(String filename) {
        this.filename = filename;
    }

    public List<APEXLangSyntaxError> getErrors() {
        return errors;
    }

    public Collection<RawComponent> getRawComponents() {
        return rawComponents;
    }

    @Override
    public void enterComponent(APEXLangParser.ComponentContext ctx) {
        Token type = ctx.componentType().getStart();
        // Falls back to the type token when the rule has no stop token, so the end index is never
        // read from null.
        Token stop = ctx.getStop() != null ? ctx.getStop() : type;
        String identifier = null;
        Range identifierRange = null;
        Range keyRange = null;
        Range valueRange = null;
        // Key and value ranges are set only when there is an identifier: the key covers the type
        // token and the value covers the identifier.
        if (ctx.identifier() != null) {
            Token id = ctx.identifier().getStart();
            identifier = unquote(id.getText());
            identifierRange = new Range(id.getStartIndex(), id.getStopIndex());
            keyRange = new Range(type.getStartIndex(), type.getStopIndex());
            valueRange = identifierRange;
        }
        // The parent is peeked before the push, so it is the enclosing component or null; adding
        // before pushing keeps each parent ahead of its children in rawComponents.
        RawComponent rawComponent = new RawComponent(type.getText(), identifier, type.getLine(),
                type.getCharPositionInLine(), type.getStartIndex(), stop.getStopIndex(), components.peek(), filename,
                identifierRange, keyRange, valueRange);
        rawComponents.add(rawComponent);
        components.push(rawComponent);
    }

    @Override
    public void exitComponent(APEXLangParser.ComponentContext ctx) {
        components.pop();
    }

    @Override
    public void enterGroup(APEXLangParser.GroupContext ctx) {
        String name = ctx.groupName().getText();
        groups.push(name);
        // A group outside any component is still pushed, so exitGroup has something to pop, but it
        // is attached nowhere.
        if (components.peek() != null) {
            Token stop = ctx.getStop() != null ? ctx.getStop() : ctx.getStart();
            components.peek().addComponentGroup(new ComponentGroup(name, new Range(ctx.getStart().getStartIndex(), stop.getStopIndex())));
        }
    }

    @Override
    public void exitGroup(APEXLangParser.GroupContext ctx) {
        groups.pop();
    }

    @Override
    public void enterParameter(APEXLangParser.ParameterContext ctx) {
        Token token = ctx.getStart();
        Matcher m = APEXLangCompilerUtils.KEY_VALUE_REGEX.matcher(token.getText());
        // A parameter whose text does not match the key/value pattern, or that lies outside any
        // component, is reported and dropped.
        if (!m.matches() || components.peek() == null) {
            errors.add(new APEXLangSyntaxError(token.getLine(), token.getCharPositionInLine(),
                    "Invalid parameter: " + token.getText(), token.getStartIndex(), token.getText(),
                    token.getStartIndex(), token.getStopIndex(), filename, APEXLangSyntaxError.ErrorType.SYNTAX, null));
            return;
        }
        String key = m.group(1);
        String value = m.group(2).stripTrailing();
        // Outside a group, the key "source.type" becomes group "source" and key "type"; dot > 0
        // leaves a key with a leading dot unchanged, and inside a group a dotted key keeps its
        // dot.
        String group = groups.peek();
        int dot = key.indexOf('.');
        if (group == null && dot > 0) {
            group = key.substring(0, dot);
            key = key.substring(dot + 1);
        }
        // A bracketed value becomes one element per line: [a, "b,c"] gives "a\nb,c". An empty []
        // gives an empty string that is still flagged as an array.
        boolean isArray = value.startsWith("[") && value.endsWith("]");
        if (isArray) {
            value = String.join("\n", splitArray(value.substring(1, value.length() - 1)));
        }
        components.peek().addRawParameter(new RawParameter(key, value, group, isArray, token));
    }

    /**
     * Elements are separated by commas outside double quotes; quotes around an element are removed.
     */
    private static List<String> splitArray(String text) {
        List<String> elements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Inside quotes, a backslash and the next character are copied as a pair, so an
            // escaped quote does not toggle quoted; unquote later removes the backslash.
            if (c == '\\' && quoted && i + 1 < text.length()) {
                current.append(c).append(text.charAt(++i));
            } else if (c == '"') {
                quoted = !quoted;
                current.append(c);
            } else if (c == ',' && !quoted) {
                elements.add(unquote(current.toString().trim()));
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // A blank last piece is added only when other elements came before it, so "" gives no
        // elements while "a," gives "a" and "".
        if (!current.toString().isBlank() || !elements.isEmpty()) {
            elements.add(unquote(current.toString().trim()));
        }
        return elements;
    }

    private static String unquote(String text) {
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            // Removes the outer quotes, then each backslash escape, keeping the escaped character,
            // so "x\"y" becomes x"y. The length check stops a lone quote from counting as both
            // ends.
            return text.substring(1, text.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        return text;
    }
}
