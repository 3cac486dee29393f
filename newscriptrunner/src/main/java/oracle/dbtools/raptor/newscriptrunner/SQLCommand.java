/*
 * Holds a command's text three ways: the original as read, the current text and an optional
 * override. getSql prefers the override, so setModifiedSQL from one listener changes what later
 * listeners and the fallback run, while getSQLOrig still gives the text as read.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.HashMap;
import java.util.Map;

/**
 * A command read from a script or typed at the prompt.
 */
public class SQLCommand implements ISQLCommand {

    private final String orig;
    private String sql;
    private String modifiedSql;
    private final Map<String, Object> properties = new HashMap<>();

    public SQLCommand(String sql) {
        this.orig = sql;
        this.sql = sql;
    }

    @Override
    public String getSQLOrig() {
        return orig;
    }

    @Override
    public String getSql() {
        // After setSql("a") and setModifiedSQL("b"), getSql returns b; setModifiedSQL(null) brings
        // back a.
        return modifiedSql != null ? modifiedSql : sql;
    }

    @Override
    public void setSql(String sql) {
        this.sql = sql;
    }

    @Override
    public void setModifiedSQL(String sql) {
        this.modifiedSql = sql;
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public String toString() {
        return getSql();
    }
}
