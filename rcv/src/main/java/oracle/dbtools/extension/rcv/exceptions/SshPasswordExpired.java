package oracle.dbtools.extension.rcv.exceptions;

/**
 * The password of the SSH user on a remote node has expired.
 */
public class SshPasswordExpired extends FleetAgentException {
    public SshPasswordExpired(String host) {
        super(ErrorCode.SSH_PASSWORD_EXPIRED, "The SSH password has expired on " + host);
    }
}
