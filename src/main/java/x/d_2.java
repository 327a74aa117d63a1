package x;

/** The boxed outcome under its shrunk name; the type every background task delivers. */
public class d_2 extends app.result.Result {
    public d_2(Object value) {
        super(value);
    }
}
