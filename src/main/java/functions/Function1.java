package functions;

/** kotlin.jvm.functions.Function1 under another package; c(x) is invoke(x). */
public interface Function1 extends Callback {
    default Object c(Object value) {
        return invoke(value);
    }
}
