package oracle.dbtools.extension.rcv.models.ora;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter of an Oracle Net file: a name with either a value or nested parameters.
 */
public class Node<T> {
    private final String name;
    private T value;
    private final List<Node<T>> children = new ArrayList<>();

    public Node(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    void setValue(T value) {
        this.value = value;
    }

    public List<Node<T>> getChildren() {
        return children;
    }

    /** Every nested parameter of that name (any case), at any depth. */
    public List<Node<T>> getAllNodes(String name) {
        List<Node<T>> found = new ArrayList<>();
        for (Node<T> child : children) {
            if (child.name.equalsIgnoreCase(name)) {
                found.add(child);
            }
            found.addAll(child.getAllNodes(name));
        }
        return found;
    }

    /** The first nested parameter of that name, or null. */
    public Node<T> getNode(String name) {
        List<Node<T>> found = getAllNodes(name);
        return found.isEmpty() ? null : found.get(0);
    }
}
