package app.session;

/** The screen an RdpSession reports to (RdpActivity). */
public interface SessionCallback {
}
