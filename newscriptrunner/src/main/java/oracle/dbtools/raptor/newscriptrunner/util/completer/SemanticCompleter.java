package oracle.dbtools.raptor.newscriptrunner.util.completer;

/**
 * Marks what completes the values of an option or variable of a command. The shell reads typed
 * lines without completion, so nothing asks a completer for values yet.
 */
public interface SemanticCompleter {
}
