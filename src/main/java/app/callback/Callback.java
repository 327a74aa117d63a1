package app.callback;

/** A result callback (Function1) implemented through invoke. */
public interface Callback extends f0.Callback {
    @Override
    Object invoke(Object value);

    @Override
    default Object apply(Object value) {
        return invoke(value);
    }
}
