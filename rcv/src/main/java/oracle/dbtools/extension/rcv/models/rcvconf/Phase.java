package oracle.dbtools.extension.rcv.models.rcvconf;

/**
 * The phase of a protected database's configuration in rcv.conf.txt.
 */
public enum Phase {
    STEADY, MIGRATE
}
