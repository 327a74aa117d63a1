package app;

/** An action callback (Function0); see app.callback.ActionCallback. */
public interface ActionCallback extends app.callback.ActionCallback {
}
