package app.update.verify;

import java.util.Set;

/** kotlin.collections.SetsKt under its shrunk name: F is setOf. */
public final class b_2 {
    private b_2() {
    }

    public static Set F(Object[] elements) {
        return kotlin.collections.SetsKt.setOf(elements);
    }
}
