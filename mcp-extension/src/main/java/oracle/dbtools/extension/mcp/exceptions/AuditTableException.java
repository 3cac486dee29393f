package oracle.dbtools.extension.mcp.exceptions;

/** The audit table DBTOOLS$MCP_LOG could not be created or written. */
public class AuditTableException extends Exception {
    public AuditTableException(String message, Throwable cause) {
        super(message, cause);
    }
}
