package text.search;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** kotlin.text.Charsets: TEXT is UTF-8. */
public final class Charsets {
    public static final Charset TEXT = StandardCharsets.UTF_8;

    private Charsets() {
    }
}
