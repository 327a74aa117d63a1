package internal;

/** A captured variable (kotlin.jvm.internal.Ref) holding one boolean. */
public final class BooleanHolder {
    public boolean value;
}
