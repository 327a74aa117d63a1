package strings;

/** A string concatenation the shrinker moved out of line. */
public final class StringFormat {
    private StringFormat() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
