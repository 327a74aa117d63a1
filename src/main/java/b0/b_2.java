package b0;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Set;

/** The Kotlin facades merged into UpdateHelper, under their shrunk name. */
public final class b_2 {
    private b_2() {
    }

    public static List z(Object element) {
        return java.util.Collections.singletonList(element);
    }

    public static Set F(Object[] elements) {
        return kotlin.collections.SetsKt.setOf(elements);
    }

    public static String D(Reader reader) throws IOException {
        return kotlin.io.TextStreamsKt.readText(reader);
    }

    public static void k(Closeable closeable, Throwable cause) {
        kotlin.io.CloseableKt.closeFinally(closeable, cause);
    }
}
