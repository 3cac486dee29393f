package oracle.apexlang.core;

/**
 * Where a component is declared: its file, position and the component itself.
 */
public class Location {
    private final String file;
    private final Position position;
    private final Component component;

    public Location(String file, Position position, Component component) {
        this.file = file;
        this.position = position;
        this.component = component;
    }

    public String getFile() {
        return file;
    }

    public Position getPosition() {
        return position;
    }

    public Component getComponent() {
        return component;
    }
}
