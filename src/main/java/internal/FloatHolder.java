package internal;

/** A captured variable (kotlin.jvm.internal.Ref) holding one float. */
public final class FloatHolder {
    public float value;
}
