package functions;

/** kotlin.jvm.functions.Function2 under another package. */
public interface Function2 extends callback.ButtonLayoutState {
}
