package oracle.apexlang.core;

/**
 * A named group block written inside a component, with its source range.
 */
public class ComponentGroup {
    private final String name;
    private final Range range;

    public ComponentGroup(String name, Range range) {
        this.name = name;
        this.range = range;
    }

    public String getName() {
        return name;
    }

    public Range getRange() {
        return range;
    }
}
