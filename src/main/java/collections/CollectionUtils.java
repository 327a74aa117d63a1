package collections;

import java.util.Arrays;
import java.util.List;

/** kotlin.collections.CollectionsKt.listOf, and a wipe for secret bytes. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static List listOf(Object... elements) {
        return kotlin.collections.CollectionsKt.listOf(elements);
    }

    public static void wipe(byte[] bytes) {
        Arrays.fill(bytes, (byte) 0);
    }
}
