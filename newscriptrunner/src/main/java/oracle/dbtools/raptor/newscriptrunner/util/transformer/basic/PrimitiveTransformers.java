/*
 * get chooses a transformer by comparing the requested class with the boxed and primitive classes
 * of each supported type. Any other class gets the text unchanged. Each function is adapted by of,
 * and a bad value surfaces as an unchecked exception, which VarBuilder treats as a token that does
 * not match and ParsedCommand reports as an invalid option value.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer.basic;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * The transformers from text to the plain value types: String, Integer, Long, Double, Boolean
 * (ON/OFF, TRUE/FALSE, YES/NO), enums (by name, any case) and List (comma-separated words).
 */
public final class PrimitiveTransformers {

    private PrimitiveTransformers() {
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> Transformer<String, T> get(Class<T> type) {
        if (type == Integer.class || type == int.class) {
            // The text is trimmed first, so " 42 " gives 42, while "4x" throws
            // NumberFormatException.
            return (Transformer<String, T>) of(s -> Integer.valueOf(s.trim()));
        } else if (type == Long.class || type == long.class) {
            return (Transformer<String, T>) of(s -> Long.valueOf(s.trim()));
        } else if (type == Double.class || type == double.class) {
            return (Transformer<String, T>) of(s -> Double.valueOf(s.trim()));
        } else if (type == Boolean.class || type == boolean.class) {
            return (Transformer<String, T>) of(PrimitiveTransformers::toBoolean);
        } else if (type.isEnum()) {
            // "asc" resolves to a constant named ASC; a name with no matching constant throws
            // IllegalArgumentException from Enum.valueOf.
            return (Transformer<String, T>) of(s -> Enum.valueOf((Class) type, s.trim().toUpperCase(Locale.ROOT)));
        } else if (type == List.class) {
            // The pattern also removes spaces around commas, so "a, b ,c" gives [a, b, c]; empty
            // text gives a one-element list holding "". The list is fixed-size.
            return (Transformer<String, T>) of(s -> Arrays.asList(s.trim().split("\\s*,\\s*")));
        }
        // String and every unsupported class end up here, with the text returned as it is.
        return (Transformer<String, T>) of(s -> s);
    }

    private static Boolean toBoolean(String text) {
        // Locale.ROOT keeps the lower-casing the same whatever the default locale is.
        switch (text.trim().toLowerCase(Locale.ROOT)) {
        case "on":
        case "true":
        case "yes":
            return Boolean.TRUE;
        case "off":
        case "false":
        case "no":
            return Boolean.FALSE;
        default:
            throw new IllegalArgumentException("Expected ON or OFF, not " + text);
        }
    }

    private static <T> Transformer<String, T> of(Function<String, T> function) {
        // A method reference turns the Function into the single-method Transformer.
        return function::apply;
    }
}
