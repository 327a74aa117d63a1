package ranges;

import iteration.IntRangeIterator;

/** kotlin.ranges.RangesKt: coerceIn, and until (called downToRange here). */
public final class RangeUtils {
    private RangeUtils() {
    }

    public static float clampFloat(float value, float minimum, float maximum) {
        return kotlin.ranges.RangesKt.coerceIn(value, minimum, maximum);
    }

    /** The indices from..toExclusive-1, as Kotlin's until gives them. */
    public static Iterable<Integer> downToRange(int from, int toExclusive) {
        return () -> new IntRangeIterator(from, toExclusive - 1);
    }
}
