package callback;

/** An action callback (Function0); see app.callback.ActionCallback. */
public interface ActionCallback extends app.ActionCallback {
}
