package oracle.dbtools.extension.rcv.check;

/**
 * The outcome of a check, with its message and, for a failure, what to do about it.
 */
public class CheckResult {
    public enum Status {
        PASS, FAIL, ALERT
    }

    private final Status status;
    private final String message;
    private final String actionPlan;

    public CheckResult(Status status, String message) {
        this(status, message, null);
    }

    public CheckResult(Status status, String message, String actionPlan) {
        this.status = status;
        this.message = message;
        this.actionPlan = actionPlan;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getActionPlan() {
        return actionPlan;
    }
}
