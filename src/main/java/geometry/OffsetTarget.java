package geometry;

/** What a carousel offset is applied to. */
public interface OffsetTarget {
}
