package oracle.dbtools.raptor.newscriptrunner;

/**
 * One command of a script as the runner hands it to the listeners: its original text, its text
 * as modified by a listener, and the properties the runner found while reading it.
 */
public interface ISQLCommand {

    /** The text as it was read. */
    String getSQLOrig();

    /** The text to run: the original unless a listener set another. */
    String getSql();

    void setSql(String sql);

    void setModifiedSQL(String sql);

    /** The text to run, trimmed and lower-cased. */
    default String getLoweredTrimmedSQL() {
        return getSql().trim().toLowerCase();
    }

    Object getProperty(String key);

    void setProperty(String key, Object value);
}
