/*
 * Holds the connection form's fields as they were left so the form can be refilled; each field is
 * final and set once by the constructor, which keeps its typed arguments in Object fields.
 */
package connection;

import app.model.ConnectionProtocol;
import app.model.RenderMode;

/** The connection form as it was left, restored when the form opens again. */
public final class ConnectionDraft {
    public final String host;
    public final Object port;
    public final Object username;
    public final Object domain;
    public final Object password;
    public final Object protocol;
    public final Object renderMode;
    public final boolean rememberPassword;

    public ConnectionDraft(String host, String port, String username, String domain, char[] password,
            ConnectionProtocol protocol, RenderMode renderMode, boolean rememberPassword) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.domain = domain;
        // The char[] reference itself is stored, not a copy.
        this.password = password;
        this.protocol = protocol;
        this.renderMode = renderMode;
        this.rememberPassword = rememberPassword;
    }
}
