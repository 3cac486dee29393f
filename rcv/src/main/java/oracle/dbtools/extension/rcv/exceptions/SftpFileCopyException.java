package oracle.dbtools.extension.rcv.exceptions;

/**
 * A file could not be copied to a remote node.
 */
public class SftpFileCopyException extends FleetAgentException {
    public SftpFileCopyException(String message) {
        super(ErrorCode.SFTP_FILE_COPY_ERROR, message);
    }
}
