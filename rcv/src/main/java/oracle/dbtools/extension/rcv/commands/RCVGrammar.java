package oracle.dbtools.extension.rcv.commands;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * The names of the rcv grammar.
 */
public final class RCVGrammar {
    private RCVGrammar() {
    }

    public enum Base implements Id {
        RCV
    }
}
