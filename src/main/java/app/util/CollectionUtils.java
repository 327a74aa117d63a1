package app.util;

import java.util.List;

/** kotlin.collections.CollectionsKt.listOf. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static List listOf(Object... elements) {
        return collections.CollectionUtils.listOf(elements);
    }
}
