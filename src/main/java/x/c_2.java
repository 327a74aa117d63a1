package x;

/** kotlin.Result.Failure under its shrunk name. */
public class c_2 extends app.result.Failure {
    public c_2(Throwable exception) {
        super(exception);
    }
}
