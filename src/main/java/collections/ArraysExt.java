package collections;

import java.util.List;

/** kotlin.collections.ArraysKt: asList and toList. */
public final class ArraysExt {
    private ArraysExt() {
    }

    public static List asList(Object[] elements) {
        return kotlin.collections.ArraysKt.asList(elements);
    }

    public static List toList(Object[] elements) {
        return kotlin.collections.ArraysKt.toList(elements);
    }
}
