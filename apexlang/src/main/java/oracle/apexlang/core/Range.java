package oracle.apexlang.core;

/**
 * Character offsets in a source file, both ends inclusive.
 */
public class Range {
    private final Integer start;
    private final Integer end;

    public Range(Integer start, Integer end) {
        this.start = start;
        this.end = end;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getEnd() {
        return end;
    }
}
