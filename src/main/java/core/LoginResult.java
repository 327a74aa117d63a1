package core;

/** A pair (kotlin.Pair) of two values. */
public class LoginResult {
    public final Object first;
    public final Object second;

    public LoginResult(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
