package stdlib;

/** The boxed outcome; see x.Result. */
public class Result extends core.Result {
    public Result(Object value) {
        super(value);
    }
}
