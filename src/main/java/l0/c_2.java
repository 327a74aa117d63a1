package l0;

import text.search.StringUtils;

/** kotlin.text.StringsKt under its shrunk name: V is trim. */
public final class c_2 {
    private c_2() {
    }

    public static CharSequence V(CharSequence text) {
        return StringUtils.trim(text);
    }
}
