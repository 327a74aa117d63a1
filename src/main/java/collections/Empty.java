package collections;

/** kotlin.collections.EmptyList. */
public final class Empty {
    public static final java.util.List INSTANCE = java.util.Collections.emptyList();

    private Empty() {
    }
}
