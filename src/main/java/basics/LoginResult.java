package basics;

/** A pair (kotlin.Pair) whose parts are read as first/second and as a/b. */
public class LoginResult {
    public final Object first;
    public final Object second;
    public final Object a;
    public final Object b;

    public LoginResult(Object first, Object second) {
        this.first = first;
        this.second = second;
        this.a = first;
        this.b = second;
    }
}
