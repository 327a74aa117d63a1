package app.support;

/** A captured variable (kotlin.jvm.internal.Ref.ObjectRef) read as action. */
public class PointHolder {
    public Object action;
}
