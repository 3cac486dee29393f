/*
 * Holds, unchanged, one message and its place in a file; getRange rebuilds a Range from start and
 * stop on each call, and toString gives a single filename:line:column: msg line.
 */
package oracle.apexlang.core;

import java.util.List;

/**
 * A message tied to a place in a source file: line (1-based), column (0-based), the offending
 * text and its character range, with optional suggestions for an editor.
 */
public class APEXLangAlert {
    private final int line;
    private final int column;
    private final String msg;
    private final int startCharIndex;
    private final String offendingSymbol;
    private final int start;
    private final int stop;
    private final String filename;
    /**
     * Stored by reference as given and may be null, so later changes to the caller's list show
     * through getSuggestions.
     */
    private final List<APEXLangSuggestion> suggestions;

    public APEXLangAlert(int line, int column, String msg, int startCharIndex, String offendingSymbol, int start,
            int stop, String filename, List<APEXLangSuggestion> suggestions) {
        this.line = line;
        this.column = column;
        this.msg = msg;
        this.startCharIndex = startCharIndex;
        this.offendingSymbol = offendingSymbol;
        this.start = start;
        this.stop = stop;
        this.filename = filename;
        this.suggestions = suggestions;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public String getMsg() {
        return msg;
    }

    public int getStartCharIndex() {
        return startCharIndex;
    }

    public String getOffendingSymbol() {
        return offendingSymbol;
    }

    public String getFilename() {
        return filename;
    }

    public List<APEXLangSuggestion> getSuggestions() {
        return suggestions;
    }

    /**
     * A new Range on each call, built from the character indexes of the offending text.
     */
    public Range getRange() {
        return new Range(start, stop);
    }

    @Override
    public String toString() {
        return filename + ":" + line + ":" + column + ": " + msg;
    }
}
