package app.result;

import kotlin.Result.Failure;

/**
 * The boxed outcome (kotlin.Result, whose box Java cannot build) handed to every background-task
 * callback: value is either the result or a kotlin.Result.Failure.
 */
public class Result {
    public final Object value;

    public Result(Object value) {
        this.value = value;
    }

    public static Throwable exceptionOrNull(Object value) {
        return value instanceof Failure ? ((Failure) value).exception : null;
    }
}
