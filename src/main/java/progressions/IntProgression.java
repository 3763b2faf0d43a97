package progressions;

/** kotlin.ranges.IntProgression under the decompiled name: its first, last and step as fields. */
public final class IntProgression {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(kotlin.ranges.IntProgression p) {
        this.first = p.getFirst();
        this.last = p.getLast();
        this.step = p.getStep();
    }
}
