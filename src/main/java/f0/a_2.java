package f0;

/** kotlin.jvm.functions.Function0 under its shrunk name: a() is invoke(). */
public interface a_2 extends functions.ActionCallback {
    @Override
    Object a();

    @Override
    default Object invoke() {
        return a();
    }
}
