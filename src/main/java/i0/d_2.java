package i0;

/** kotlin.ranges.IntProgression under its shrunk name. */
public abstract class d_2 implements Iterable<Object> {
    public final int first;
    public final int last;
    public final int step;

    protected d_2(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public b_2 iterator() {
        return new b_2(this.first, this.last, this.step, false);
    }
}
