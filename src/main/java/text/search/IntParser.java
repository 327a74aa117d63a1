package text.search;

/** kotlin.text.StringsKt.toIntOrNull: null instead of an exception. */
public final class IntParser {
    private IntParser() {
    }

    public static Integer toIntOrNull(String text) {
        return kotlin.text.StringsKt.toIntOrNull(text);
    }
}
