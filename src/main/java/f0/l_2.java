package f0;

/** kotlin.jvm.functions.Function1 under its shrunk name: c(x) is invoke(x). */
public interface l_2 extends app.callback.Callback {
    Object c(Object value);

    @Override
    default Object invoke(Object value) {
        return c(value);
    }
}
