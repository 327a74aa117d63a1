package app.callback;

/** An action callback (Function0) that callers also start with run(). */
public interface ActionCallback extends f0.ActionCallback {
    default void run() {
        invoke();
    }
}
