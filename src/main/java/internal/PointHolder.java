package internal;

/** A captured variable (kotlin.jvm.internal.Ref) holding one Object. */
public final class PointHolder {
    public Object value;
}
