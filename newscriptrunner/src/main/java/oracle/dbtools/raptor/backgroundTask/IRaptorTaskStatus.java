package oracle.dbtools.raptor.backgroundTask;

/**
 * The states of a task run in the background.
 */
public enum IRaptorTaskStatus {
    RUNNING, FINISHED, FAILED;

    /** The state as it is shown to a user. */
    public String value() {
        return name();
    }
}
