package g0;

/**
 * kotlin.jvm.internal.FunctionReferenceImpl under another package, with the shrinker's extra
 * class-merge argument, which is not used.
 */
public abstract class Function0Impl extends kotlin.jvm.internal.FunctionReferenceImpl {
    public Function0Impl(int arity, Object receiver, Class owner, String name, String signature, int flags, int unused) {
        super(arity, receiver, owner, name, signature, flags);
    }
}
