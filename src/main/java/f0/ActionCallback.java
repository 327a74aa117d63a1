package f0;

/** kotlin.jvm.functions.Function0 under another package; the base of the action callbacks. */
public interface ActionCallback extends kotlin.jvm.functions.Function0 {
}
