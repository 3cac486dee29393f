package oracle.dbtools.raptor.scheduler.exceptions;

/**
 * A scheduler job whose name, cron expression or payload is not valid.
 */
public class InvalidJobException extends Exception {
    public InvalidJobException(String message) {
        super(message);
    }
}
