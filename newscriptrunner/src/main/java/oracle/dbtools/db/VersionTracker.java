package oracle.dbtools.db;

import java.sql.SQLException;

import oracle.dbtools.common.utils.Version;

/**
 * The release of the database behind a connection, read from its metadata.
 */
public final class VersionTracker {

    private VersionTracker() {
    }

    /** The release, or null when the connection can't tell. */
    public static Version getDbVersion(DefaultConnectionIdentifier id) {
        try {
            return new Version(id.getConnection().getMetaData().getDatabaseProductVersion());
        } catch (SQLException | RuntimeException e) {
            return null;
        }
    }
}
