package oracle.dbtools.extension.rcv.models.rcvconf;

/**
 * A change that rcv.conf.txt asks for: an operation (ADD, REMOVE, ...) on its payload.
 */
public class Action<T> {
    private String operationType;
    private T[] payload;

    public String getOperationType() {
        return operationType;
    }

    public T[] getPayload() {
        return payload;
    }
}
