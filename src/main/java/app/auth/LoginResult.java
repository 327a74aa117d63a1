package app.auth;

/** The pair the session repository returns; the same runtime type as app.result.LoginResult. */
public class LoginResult extends app.result.LoginResult {
    public LoginResult(Object first, Object second) {
        super(first, second);
    }
}
