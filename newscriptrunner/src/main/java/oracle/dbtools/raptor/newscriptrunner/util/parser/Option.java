package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;
import java.util.function.Supplier;

/**
 * An option of a command (-name value, or -name alone for a flag) or a setting of a namespace.
 *
 * @param <T> the type of the option's value
 */
public interface Option<T> extends Attribute<T> {

    /** A flag takes no value: naming it sets it to true. */
    boolean isFlag();

    /** The other names (abbreviations) the option is known by; the list is never null. */
    Supplier<List<String>> getSynonyms();
}
