package internal;

/** A captured variable (kotlin.jvm.internal.Ref) holding one long. */
public final class LongHolder {
    public long value;
}
