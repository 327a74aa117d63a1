package b;

/** A string concatenation the shrinker moved out of line. */
public final class a_2 {
    private a_2() {
    }

    public static String a(String prefix, int number) {
        return prefix + number;
    }
}
