package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * The identity of a type, option or rule of the parser, usually an enum constant.
 */
public interface Id {

    String name();

    /** The name users type: the id's name in lower case. */
    default String getName() {
        return name().toLowerCase();
    }

    /** The key of the item's help text: the id's name in upper case. */
    default String getHelpId() {
        return name().toUpperCase();
    }
}
