package i0;

/** kotlin.ranges.CharRange under its shrunk name. */
public final class c_2 extends a_2 {
    public c_2(char first, char last) {
        super(first, last);
    }
}
