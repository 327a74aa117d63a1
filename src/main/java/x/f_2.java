package x;

/** kotlin.Unit under its shrunk name. */
public final class f_2 {
    public static final Object c = kotlin.Unit.INSTANCE;

    private f_2() {
    }
}
