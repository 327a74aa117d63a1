package functions;

/** An action callback (Function0) that callers also call with a(). */
public interface ActionCallback extends callback.ActionCallback {
    @Override
    Object invoke();

    default Object a() {
        return invoke();
    }
}
