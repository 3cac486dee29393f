package oracle.dbtools.extension.rcv.models.commandengine;

/**
 * The fleet engine's answer to a request: a status, a message and the data asked for.
 */
public class FleetEngineResponse<T> {
    public enum Status {
        SUCCESS, FAILED
    }

    private final Status status;
    private final String message;
    private final T data;

    public FleetEngineResponse(Status status, String message, T data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
