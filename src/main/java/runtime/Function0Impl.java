package runtime;

/**
 * kotlin.jvm.internal.FunctionReferenceImpl under another package; see g0.Function0Impl.
 */
public abstract class Function0Impl extends g0.Function0Impl {
    public Function0Impl(int arity, Object receiver, Class owner, String name, String signature, int flags, int unused) {
        super(arity, receiver, owner, name, signature, flags, unused);
    }
}
