/*
 * Keeps one component exactly as the parser produced it, together with the groups and parameters
 * added while its body was parsed. rawParameters is the full, lasting parse. pendingRawParameters
 * is a working list: initPendingParameters refills it from rawParameters and rawParameterCompiled
 * shrinks it. getPendingRawParameters and findPendingParameter therefore report only what the
 * current compile has not yet consumed. The pending list starts empty, so nothing is pending until
 * initPendingParameters has been called.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A component as parsed: its type name, optional identifier, position, groups and parameters.
 * The pending parameters are those not yet placed on a compiled component.
 */
public class RawComponent {
    private final String componentTypeName;
    private final String externalIdentifierValue;
    private final int line;
    private final int column;
    private final int rangeStart;
    /**
     * The only mutable position field. setRangeEnd, visible only within the package, can change it
     * after construction.
     */
    private int rangeEnd;
    private final RawComponent parent;
    private final String filename;
    private final Range externalIdentifierRange;
    private final Range externalIdentifierKeyRange;
    private final Range externalIdentifierValueRange;
    private final List<ComponentGroup> componentGroups = new ArrayList<>();
    private final List<RawParameter> rawParameters = new ArrayList<>();
    /**
     * Empty until initPendingParameters runs. It only ever holds parameters that are also in
     * rawParameters.
     */
    private final List<RawParameter> pendingRawParameters = new ArrayList<>();

    public RawComponent(String componentTypeName, String externalIdentifierValue, int line, int column,
            int rangeStart, int rangeEnd, RawComponent parent, String filename, Range externalIdentifierRange,
            Range externalIdentifierKeyRange, Range externalIdentifierValueRange) {
        this.componentTypeName = componentTypeName;
        this.externalIdentifierValue = externalIdentifierValue;
        this.line = line;
        this.column = column;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.parent = parent;
        this.filename = filename;
        this.externalIdentifierRange = externalIdentifierRange;
        this.externalIdentifierKeyRange = externalIdentifierKeyRange;
        this.externalIdentifierValueRange = externalIdentifierValueRange;
    }

    public String getComponentTypeName() {
        return componentTypeName;
    }

    public String getExternalIdentifierValue() {
        return externalIdentifierValue;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public int getRangeStart() {
        return rangeStart;
    }

    public int getRangeEnd() {
        return rangeEnd;
    }

    void setRangeEnd(int rangeEnd) {
        this.rangeEnd = rangeEnd;
    }

    public RawComponent getParent() {
        return parent;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Null when the component is written without an identifier.
     */
    public Range getExternalIdentifierRange() {
        return externalIdentifierRange;
    }

    public Range getExternalIdentifierKeyRange() {
        return externalIdentifierKeyRange;
    }

    public Range getExternalIdentifierValueRange() {
        return externalIdentifierValueRange;
    }

    public List<ComponentGroup> getComponentGroups() {
        return componentGroups;
    }

    public void addComponentGroup(ComponentGroup group) {
        componentGroups.add(group);
    }

    public List<RawParameter> getRawParameters() {
        return rawParameters;
    }

    public void addRawParameter(RawParameter rawParameter) {
        rawParameters.add(rawParameter);
    }

    /**
     * Makes every parameter pending again, for a new compilation of the cached parse.
     */
    public void initPendingParameters() {
        // Clearing first means parameters left pending by an earlier compile are not added a
        // second time.
        pendingRawParameters.clear();
        pendingRawParameters.addAll(rawParameters);
    }

    /**
     * A copy, so callers may mark parameters compiled while they iterate.
     */
    public List<RawParameter> getPendingRawParameters() {
        return new ArrayList<>(pendingRawParameters);
    }

    public void rawParameterCompiled(RawParameter rawParameter) {
        // RawParameter does not override equals, so this removes the first entry that is this same
        // object. A parameter that is not pending leaves the list unchanged.
        pendingRawParameters.remove(rawParameter);
    }

    /**
     * Returns the first pending match in insertion order, or null when none is left, including
     * when it was already marked compiled.
     */
    public RawParameter findPendingParameter(String groupName, String key) {
        for (RawParameter rawParameter : pendingRawParameters) {
            // Objects.equals lets a null groupName match parameters written outside any group. The
            // key comparison is exact and case-sensitive.
            if (Objects.equals(groupName, rawParameter.getGroupName()) && rawParameter.getKey().equals(key)) {
                return rawParameter;
            }
        }
        return null;
    }
}
