package app.util;

/** kotlin.collections.CollectionsKt.collectionSizeOrDefault(elements, 10). */
public final class CollectionSizes {
    private CollectionSizes() {
    }

    public static int sizeOrDefault(Iterable elements) {
        return collections.CollectionSizes.sizeOrDefault(elements);
    }
}
