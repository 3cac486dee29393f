package oracle.dbtools.core.secrets;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A secret text, such as a password, handed out only as a copy of its characters.
 */
public final class TextSecret {

    private final char[] text;

    private TextSecret(char[] text) {
        this.text = text.clone();
    }

    public static TextSecret of(char[] text) {
        return new TextSecret(text == null ? new char[0] : text);
    }

    /** The result of the function on a copy of the characters. */
    public <R> R map(Function<char[], R> function) {
        return function.apply(text.clone());
    }

    /** Hands a copy of the characters to the consumer, then clears the copy. */
    public void set(Consumer<char[]> consumer) {
        char[] copy = text.clone();
        try {
            consumer.accept(copy);
        } finally {
            Arrays.fill(copy, '\0');
        }
    }
}
