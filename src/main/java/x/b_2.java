package x;

/** kotlin.Pair under its shrunk name: a is first, b is second. */
public class b_2 {
    public final Object a;
    public final Object b;

    public b_2(Object first, Object second) {
        this.a = first;
        this.b = second;
    }
}
