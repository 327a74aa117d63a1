package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** kotlin.collections.CollectionsKt: toList (snapshotOf), distinct and plus. */
public final class CollectionUtilsKt {
    private CollectionUtilsKt() {
    }

    public static List snapshotOf(Collection elements) {
        return kotlin.collections.CollectionsKt.toList(elements);
    }

    public static List distinct(Iterable elements) {
        return kotlin.collections.CollectionsKt.distinct(elements);
    }

    public static ArrayList plus(Collection first, Iterable second) {
        return y.g_2.Q(first, second);
    }
}
