package result;

/** A failed outcome; see app.result.Failure. */
public class Failure extends app.result.Failure {
    public Failure(Throwable exception) {
        super(exception);
    }
}
