package app.result;

/** A failed outcome (kotlin.Result.Failure) carrying its exception. */
public class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
