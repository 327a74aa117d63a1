package app.result;

/** A pair (kotlin.Pair) read as key and value. */
public class LoginResult {
    public final Object key;
    public final Object value;

    public LoginResult(Object first, Object second) {
        this.key = first;
        this.value = second;
    }
}
