package core;

/** The boxed outcome; see x.Result. */
public class Result extends x.Result {
    public Result(Object value) {
        super(value);
    }
}
