package y;

/** kotlin.collections.CollectionsKt under its shrunk name: M is collectionSizeOrDefault(10). */
public final class i_2 {
    private i_2() {
    }

    public static int M(Iterable elements) {
        return kotlin.collections.CollectionsKt.collectionSizeOrDefault(elements, 10);
    }
}
