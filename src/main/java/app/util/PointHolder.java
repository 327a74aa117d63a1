package app.util;

/** A captured variable (kotlin.jvm.internal.Ref.ObjectRef). */
public final class PointHolder {
    public Object value;
}
