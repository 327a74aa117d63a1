/*
 * Creates the threads of the session repository's network executor. Each thread is named and
 * marked as a daemon.
 */
package app.auth.ui;

import java.util.concurrent.ThreadFactory;

/** The session repository's worker: one named daemon thread, so it never keeps the process alive. */
public final class NetworkThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "oww-account-network");
        thread.setDaemon(true);
        return thread;
    }
}
