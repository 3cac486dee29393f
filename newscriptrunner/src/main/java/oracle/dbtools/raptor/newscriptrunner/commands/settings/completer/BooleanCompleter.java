package oracle.dbtools.raptor.newscriptrunner.commands.settings.completer;

import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

/**
 * Completes the value of a flag setting (ON or OFF).
 */
public class BooleanCompleter implements SemanticCompleter {
}
