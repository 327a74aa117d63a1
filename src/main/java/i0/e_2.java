package i0;

/** kotlin.ranges.IntRange under its shrunk name. */
public final class e_2 extends d_2 {
    public e_2(int first, int last, int step) {
        super(first, last, step);
    }
}
