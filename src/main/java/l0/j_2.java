package l0;

/** kotlin.text.StringsKt under its shrunk name: M is toIntOrNull. */
public final class j_2 {
    private j_2() {
    }

    public static Integer M(String text) {
        return kotlin.text.StringsKt.toIntOrNull(text);
    }
}
