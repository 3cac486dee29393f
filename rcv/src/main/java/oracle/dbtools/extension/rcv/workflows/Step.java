package oracle.dbtools.extension.rcv.workflows;

/**
 * One part of a workflow.
 */
public interface Step<T> {
    T run();
}
