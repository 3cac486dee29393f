package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.LexerNoViableAltException;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;

/**
 * Syntax error listener The listener for the ANLTR parser. This is used
 * with the ANTLRInputStream to get the syntax errors that the parser happen
 * upon parsing an apex-lang file. The errors are stored then the compilation is
 * complete
 */
public class APEXLangErrorListener extends BaseErrorListener {
    private static final Logger LOGGER = Logger.getLogger(APEXLangErrorListener.class.getName());

    private ArrayList<APEXLangSyntaxError> errors;
    private String filename;

    public APEXLangErrorListener(String filename) {
        this.filename = filename;
        this.errors = new ArrayList<>();
    }

    // If different antlr grammars were used this would need to change
    // this assume the grammar used has token start/stop indices
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
            String msg, RecognitionException e) {
        // A null offending symbol is taken to mean a lexer error, so e is cast to
        // LexerNoViableAltException. Parser errors supply the Token.
        Token token = (Token) offendingSymbol;
        if (token == null) {
            LexerNoViableAltException exp = (LexerNoViableAltException) e;
            int start = exp.getStartIndex();
            // Lexer errors record the lexer start index and zero token start/stop indices.
            this.errors.add(new APEXLangSyntaxError(line, charPositionInLine, msg, start, msg, 0, 0, filename,
                    APEXLangSyntaxError.ErrorType.SYNTAX, null));
        }
        // should only trigger if a token is not recognized
        else {
            // Parser errors prefix the token text to the message and record the token's start and
            // stop indices.
            this.errors.add(new APEXLangSyntaxError(line, charPositionInLine, "Invalid token: " + token.getText(), 0, msg,
                    token.getStartIndex(), token.getStopIndex(), filename, APEXLangSyntaxError.ErrorType.SYNTAX, null));
        }
    }

    /**
     * Returns the listener's own list. Errors accumulate across every syntaxError call.
     */
    public ArrayList<APEXLangSyntaxError> getErrors() {
        return this.errors;
    }

}
