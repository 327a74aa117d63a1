package y;

import java.util.ArrayList;
import java.util.Collection;

/** kotlin.collections.CollectionsKt under its shrunk name: Q is plus, P is joinToString. */
public final class g_2 {
    private g_2() {
    }

    public static ArrayList Q(Collection first, Iterable second) {
        ArrayList result = new ArrayList(first);
        for (Object element : second) {
            result.add(element);
        }
        return result;
    }

    /** The mask says which of prefix, postfix, limit and truncated take their defaults. */
    public static String P(Iterable elements, CharSequence separator, kotlin.jvm.functions.Function1 transform, int mask) {
        return kotlin.collections.CollectionsKt.joinToString(elements, separator, "", "", -1, "...", transform);
    }
}
