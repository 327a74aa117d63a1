package app.result;

/** The boxed outcome; see x.Result. */
public class Result extends stdlib.Result {
    public Result(Object value) {
        super(value);
    }
}
