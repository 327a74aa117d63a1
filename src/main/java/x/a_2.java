package x;

/** kotlin.Lazy under its shrunk name: a() is getValue(). */
public interface a_2 {
    Object a();
}
