package f0;

/** kotlin.jvm.functions.Function1 under another package, whose implementers may write apply. */
public interface Callback extends kotlin.jvm.functions.Function1 {
    Object apply(Object value);

    @Override
    default Object invoke(Object value) {
        return apply(value);
    }
}
