package collections;

/** kotlin.collections.CollectionsKt.collectionSizeOrDefault(elements, 10), under two names. */
public final class CollectionSizes {
    private CollectionSizes() {
    }

    public static int sizeOrDefault(Iterable elements) {
        return kotlin.collections.CollectionsKt.collectionSizeOrDefault(elements, 10);
    }

    public static int collectionSizeOrDefault(Iterable elements) {
        return sizeOrDefault(elements);
    }
}
