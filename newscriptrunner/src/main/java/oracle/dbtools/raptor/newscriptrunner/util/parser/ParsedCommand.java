package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A command parsed against its {@link Type}: the sub-command that matched, the options given and
 * the value of the grammar over the other words.
 */
public final class ParsedCommand {

    /** One word of the command as typed, without its quotes. */
    public static final class Token {
        private final String value;

        Token(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private final Type type;
    private final List<Token> tokens;
    private final Map<String, Object> options;
    private final List<Option<?>> known;
    private final Object grammarValue;

    private ParsedCommand(Type type, List<Token> tokens, Map<String, Object> options, List<Option<?>> known, Object grammarValue) {
        this.type = type;
        this.tokens = tokens;
        this.options = options;
        this.known = known;
        this.grammarValue = grammarValue;
    }

    /**
     * Parses the command text against the root type, whose name (or abbreviation) is its first
     * word.
     *
     * @throws IllegalArgumentException with a message for the user when the text does not match
     */
    public static ParsedCommand parse(Type root, String text) {
        List<String> words = tokenize(text);
        if (words.isEmpty() || !root.isNamedBy(words.get(0))) {
            throw new IllegalArgumentException("Not a " + root.getName() + " command");
        }
        Type type = root;
        List<Option<?>> known = new ArrayList<>(root.getOptions());
        int i = 1;
        while (type.isBase()) {
            final String word = i < words.size() ? words.get(i) : "";
            Optional<Type> sub = type.getTypes().stream().filter(t -> t.isNamedBy(word)).findFirst();
            if (sub.isEmpty()) {
                throw new IllegalArgumentException("Expected one of " + type.getTypes() + " after " + type.getName());
            }
            type = sub.get();
            known.addAll(type.getOptions());
            i++;
        }
        Map<String, Object> given = new LinkedHashMap<>();
        List<String> rest = new ArrayList<>();
        for (; i < words.size(); i++) {
            String word = words.get(i);
            Option<?> option = word.length() > 1 && word.startsWith("-") ? find(known, word.substring(1)) : null;
            if (option == null) {
                rest.add(word);
            } else if (option.isFlag()) {
                given.put(option.getName(), Boolean.TRUE);
            } else if (i + 1 < words.size()) {
                String value = words.get(++i);
                try {
                    given.put(option.getName(), option.getTransformer() == null ? value : option.getTransformer().transform(value));
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("Invalid value " + value + " for -" + option.getName()
                            + (e.getMessage() == null ? "" : ": " + e.getMessage()), e);
                }
            } else {
                throw new IllegalArgumentException("Missing value for -" + option.getName());
            }
        }
        Object grammarValue = null;
        if (type.getGrammar() != null) {
            grammarValue = type.getGrammar().parse(rest);
        } else if (rest.stream().anyMatch(w -> w.startsWith("-"))) {
            // Without a grammar the other words are left to the command through getTokens().
            throw new IllegalArgumentException("Unknown option or argument " + rest.stream().filter(w -> w.startsWith("-")).findFirst().get());
        }
        for (Option<?> option : known) {
            if (option.isRequired() && !given.containsKey(option.getName())) {
                throw new IllegalArgumentException("Missing option -" + option.getName());
            }
        }
        List<Token> tokens = new ArrayList<>();
        words.forEach(w -> tokens.add(new Token(w)));
        return new ParsedCommand(type, Collections.unmodifiableList(tokens), Collections.unmodifiableMap(given), known, grammarValue);
    }

    private static Option<?> find(List<Option<?>> options, String name) {
        for (Option<?> option : options) {
            if (option.getName().equalsIgnoreCase(name) || option.getSynonyms().get().stream().anyMatch(name::equalsIgnoreCase)) {
                return option;
            }
        }
        return null;
    }

    /**
     * Splits a command into words at white space; quoted text ("..." or '...') is one word without
     * its quotes. A ; ending the command is dropped.
     */
    public static List<String> tokenize(String text) {
        String s = text.trim();
        if (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1);
        }
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        char quote = 0;
        for (char c : s.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    word.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                word = word == null ? new StringBuilder() : word;
            } else if (Character.isWhitespace(c)) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                word = word == null ? new StringBuilder() : word;
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    /** The type that matched: for a base command, the sub-command that followed it. */
    public Type getType() {
        return type;
    }

    /** The value of the type's grammar over the words that are not options, or null. */
    public Object getGrammarValue() {
        return grammarValue;
    }

    /** @return the value given for the option, else its default value */
    @SuppressWarnings("unchecked")
    public <T> T getOptionValue(Id id) {
        if (options.containsKey(id.getName())) {
            return (T) options.get(id.getName());
        }
        return (T) known.stream().filter(o -> o.getName().equals(id.getName())).findFirst()
                .map(Option::getDefaultValue).orElse(null);
    }

    public boolean isFlagSet(Id id) {
        return Boolean.TRUE.equals(getOptionValue(id));
    }

    /** The options given, by name, with their values. */
    public Map<String, Object> getOptions() {
        return options;
    }

    public List<Token> getTokens() {
        return tokens;
    }
}
