package oracle.dbtools.raptor.newscriptrunner.util.transformer.basic;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Tries each transformer in turn, from the first to the last, and gives the result of the first
 * that accepts the text. With no transformer the text is its own value.
 *
 * @param <T> the target type
 */
public class ChainedTransformer<T> implements Transformer<String, T> {

    private final List<Transformer<String, ?>> transformers;

    @SafeVarargs
    public ChainedTransformer(Transformer<String, ?>... transformers) {
        this.transformers = List.of(transformers);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T transform(String source) {
        if (transformers.isEmpty()) {
            return (T) source;
        }
        RuntimeException last = null;
        for (Transformer<String, ?> transformer : transformers) {
            try {
                return (T) transformer.transform(source);
            } catch (RuntimeException e) {
                last = e;
            }
        }
        throw last;
    }
}
