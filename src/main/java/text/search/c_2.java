package text.search;

/** kotlin.text.StringsKt under its shrunk name: U is take, V is trim, Q is isBlank. */
public final class c_2 {
    private c_2() {
    }

    public static String U(String text, int count) {
        return StringUtils.take(text, count);
    }

    public static CharSequence V(CharSequence text) {
        return StringUtils.trim(text);
    }

    public static boolean Q(CharSequence text) {
        return StringUtils.isBlank(text);
    }
}
