/*
 * Adapts a two-argument Kotlin function into a position sink: savePosition just calls invoke(x,
 * y).
 */
package callback;

/** Receives the floating button's new position after a drag. */
public interface ButtonLayoutState extends kotlin.jvm.functions.Function2 {
    default void savePosition(float x, float y) {
        invoke(x, y);
    }
}
