package callback;

/** What the native bridge keeps per connection handle to call back into (an RdpSession). */
public interface SessionListener {
}
