package i0;

/** kotlin.ranges.CharProgression under its shrunk name. */
public abstract class a_2 implements Iterable<Object> {
    public final char first;
    public final char last;

    protected a_2(char first, char last) {
        this.first = first;
        this.last = last;
    }

    @Override
    public b_2 iterator() {
        return new b_2(this.first, this.last, 1, true);
    }
}
