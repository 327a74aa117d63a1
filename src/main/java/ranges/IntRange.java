package ranges;

/** kotlin.ranges.IntRange with the three-argument constructor its callers use. */
public final class IntRange extends app.range.IntProgression {
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    public IntRange(int first, int last, int step) {
        super(first, last, step);
    }

    @Override
    public String toString() {
        return this.first + ".." + this.last;
    }
}
