package format;

/** String concatenations the shrinker moved out of line. */
public final class StringFormat {
    private StringFormat() {
    }

    public static String join(String prefix, String value) {
        return prefix + value;
    }

    public static String joinInt(String prefix, int value) {
        return prefix + value;
    }

    public static String joinSize(String prefix, int width, String separator, int height) {
        return prefix + width + separator + height;
    }
}
