package x;

/**
 * The boxed outcome (kotlin.Result) handed to every background-task callback: value is either the
 * result or an app.result.Failure.
 */
public class Result {
    public final Object value;
    public final Object a;

    public Result(Object value) {
        this.value = value;
        this.a = value;
    }

    public static Throwable exceptionOrNull(Object value) {
        return value instanceof app.result.Failure ? ((app.result.Failure) value).exception : null;
    }

    public static Throwable a(Object value) {
        return exceptionOrNull(value);
    }
}
