package oracle.dbtools.raptor.newscriptrunner.util.transformer;

/**
 * Turns a value of one type into another, such as the text of an option into its value.
 * transform throws (an unchecked exception, with a message for the user) when it can't.
 *
 * @param <S> the source type
 * @param <T> the target type
 */
public interface Transformer<S, T> {

    T transform(S source);

    /** The text form of a value, as a user would type it. */
    default String toString(T value) {
        return value == null ? null : value.toString();
    }
}
