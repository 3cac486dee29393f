package oracle.apexlang.core;

import org.antlr.v4.runtime.Token;

/**
 * One "key: value" entry as parsed, before it is matched to a property. The value of an array
 * ("[a, b]") is held one element a line.
 */
public class RawParameter {
    private final String key;
    private final String value;
    private final String groupName;
    private final boolean isArray;
    private final Token token;

    public RawParameter(String key, String value, String groupName, boolean isArray, Token token) {
        this.key = key;
        this.value = value;
        this.groupName = groupName;
        this.isArray = isArray;
        this.token = token;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null when the parameter is written outside any group.
     */
    public String getGroupName() {
        return groupName;
    }

    public boolean isArray() {
        return isArray;
    }

    public Token getToken() {
        return token;
    }

    public int getLine() {
        return token.getLine();
    }

    /**
     * 0-based column of the key.
     */
    public int getColumn() {
        return token.getCharPositionInLine();
    }

    public int getStart() {
        return token.getStartIndex();
    }

    public int getEnd() {
        return token.getStopIndex();
    }
}
