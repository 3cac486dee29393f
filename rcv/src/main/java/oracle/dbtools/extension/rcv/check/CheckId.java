package oracle.dbtools.extension.rcv.check;

/**
 * The checks that `rcv run checks -name <id>` runs.
 */
public enum CheckId {
    FILE_PERMISSIONS,
    ENCRYPTION_WALLET
}
