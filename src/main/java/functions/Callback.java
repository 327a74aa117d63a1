package functions;

/** A result callback (Function1); see app.callback.Callback. */
public interface Callback extends app.callback.Callback {
}
