package collect;

/** kotlin.collections.CollectionsKt.joinToString, as y.g_2.P. */
public final class CollectionUtilsKt {
    private CollectionUtilsKt() {
    }

    public static String joinWith(Iterable elements, CharSequence separator, kotlin.jvm.functions.Function1 transform, int mask) {
        return y.g_2.P(elements, separator, transform, mask);
    }
}
