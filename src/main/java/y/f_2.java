package y;

import java.util.List;

/** kotlin.collections.ArraysKt under its shrunk name: M is asList. */
public final class f_2 {
    private f_2() {
    }

    public static List M(Object[] elements) {
        return kotlin.collections.ArraysKt.asList(elements);
    }
}
