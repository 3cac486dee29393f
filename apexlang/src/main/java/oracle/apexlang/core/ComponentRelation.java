/*
 * Immutable pair of a related ComponentType and the DependingOn rule. It lets callers read both
 * the related type and its condition from one object.
 */
package oracle.apexlang.core;

import oracle.apexlang.metametadata.ComponentType;

/**
 * A one-to-one related component type and the rule under which it exists.
 */
public class ComponentRelation {
    private final ComponentType componentType;
    private final ComponentType.DependingOn dependingOn;

    public ComponentRelation(ComponentType componentType, ComponentType.DependingOn dependingOn) {
        this.componentType = componentType;
        this.dependingOn = dependingOn;
    }

    public ComponentType getComponentType() {
        return componentType;
    }

    public ComponentType.DependingOn getDependingOn() {
        return dependingOn;
    }
}
