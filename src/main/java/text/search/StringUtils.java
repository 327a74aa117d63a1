package text.search;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt: the helpers the code calls, with Kotlin's rules (Char.isWhitespace trims). */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static String take(String text, int count) {
        return StringsKt.take(text, count);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static String substringBefore(String text, char delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }

    public static int indexOf(CharSequence text, String string, int startIndex) {
        return StringsKt.indexOf(text, string, startIndex, false);
    }
}
