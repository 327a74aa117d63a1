package x;

/** A failed outcome; see app.result.Failure. */
public class Failure extends c_2 {
    public Failure(Throwable exception) {
        super(exception);
    }
}
