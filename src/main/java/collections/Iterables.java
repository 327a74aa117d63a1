package collections;

/** kotlin.collections.CollectionsKt.collectionSizeOrDefault(elements, 10). */
public final class Iterables {
    private Iterables() {
    }

    public static int sizeHint(Iterable elements) {
        return CollectionSizes.sizeOrDefault(elements);
    }
}
