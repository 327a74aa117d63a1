package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/** kotlin.collections.CollectionsKt: plus, toIntArray, toSet and toList. */
public final class CollectionsExt {
    private CollectionsExt() {
    }

    public static ArrayList plus(Collection first, Iterable second) {
        return y.g_2.Q(first, second);
    }

    public static int[] toIntArray(Collection elements) {
        return kotlin.collections.CollectionsKt.toIntArray(elements);
    }

    public static Set toSet(Iterable elements) {
        return kotlin.collections.CollectionsKt.toSet(elements);
    }

    public static List toList(Collection elements) {
        return kotlin.collections.CollectionsKt.toList(elements);
    }
}
