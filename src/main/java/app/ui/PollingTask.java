/*
 * Self-rescheduling poller: kind selects the target, each run does one check, and the same
 * instance reposts itself on the target's handler until a guard returns early. Kind 0 follows an
 * update download every second, 1 keeps the main screen signed in every 30 s, 2 requests RDP
 * policy and window statistics every 15 s, 3 renews the host service's wake lock, and any other
 * kind requests peer-connection stats every 5 s.
 */
package app.ui;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.PowerManager;

import com.cyvevel.oww.update.AppUpdateActivity;
import com.cyvevel.rdpwatch.MainActivity;
import com.cyvevel.rdpwatch.RdpActivity;
import com.cyvevel.rdpwatch.androidremote.RemoteHostService;

import kotlin.text.StringsKt;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

import app.menu.DispatchTask;
import app.menu.MainCallback;
import app.menu.RemoteResultHandler;

import app.call.PeerSession;
import app.call.PeerSessionCallback;

import app.auth.ui.RemoteTask;
import app.auth.ui.SessionRepository;

public final class PollingTask
implements Runnable {
    /**
     * Values outside 0 to 3 take the peer-session branch.
     */
    public final int kind;
    public final Object target;

    public PollingTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                default: {
                    PeerSession peerSession = (PeerSession)this.target;
                    // A closed session ends the loop without reposting.
                    if (peerSession.closed.get()) return;
                    peerSession.peerConnection.getStats(new PeerSessionCallback(peerSession, 2));
                    peerSession.mainHandler.postDelayed(this, 5000L);
                    return;
                }
                case 3: {
                    RemoteHostService service = (RemoteHostService)this.target;
                    // A stopped service or a missing session ends the loop and leaves the wake
                    // lock untouched.
                    if (service.stopped) return;
                    if (service.session == null) return;
                    // renew the six-hour wake lock every three hours
                    PowerManager.WakeLock wakeLock = service.wakeLock;
                    if (wakeLock != null) {
                        if (wakeLock.isHeld()) {
                            // Releasing and acquiring again restarts the six-hour timeout from
                            // now.
                            wakeLock.release();
                        }
                        wakeLock.acquire(21600000L);
                    }
                    service.handler.postDelayed(this, 10800000L);
                    return;
                }
                case 2: {
                    // A non-resumed activity ends the loop; polling resumes only if something
                    // posts this task again.
                    if (!((RdpActivity)this.target).resumed) return;
                    SessionRepository client = ((RdpActivity)this.target).client;
                    if (client != null) {
                        JSONObject jSONObject = new JSONObject().put("op", "policy");
                        Intrinsics.checkNotNullExpressionValue(jSONObject, "put(...)");
                        RdpActivity rdpActivity = (RdpActivity)this.target;
                        // The policy reply goes to result handler kind 1, the stats reply to kind
                        // 2.
                        client.postTask(new RemoteResultHandler(rdpActivity, 1), new DispatchTask(client, jSONObject, 4));
                    }
                    // Stats go only for an open window and carry the frame and decoded-byte
                    // counters read now; the 15 s repost happens even with no client.
                    if (!StringsKt.isBlank(((RdpActivity)this.target).openWindowId)) {
                        client = ((RdpActivity)this.target).client;
                        if (client != null) {
                            JSONObject jSONObject = new JSONObject().put("op", "windows-stats").put("room", ((RdpActivity)this.target).openWindowId).put("frames", ((RdpActivity)this.target).frameCounter.get()).put("decoded_bytes", ((RdpActivity)this.target).byteCounter.get());
                            Intrinsics.checkNotNullExpressionValue(jSONObject, "put(...)");
                            RdpActivity rdpActivity = (RdpActivity)this.target;
                            client.postTask(new RemoteResultHandler(rdpActivity, 2), new DispatchTask(client, jSONObject, 4));
                        }
                    }
                    ((RdpActivity)this.target).uiHandler.postDelayed(this, 15000L);
                    return;
                }
                case 1: {
                    MainActivity mainActivity = (MainActivity)this.target;
                    // The sync task starts once while syncPending stays true and only when the
                    // stored consent policy matches; setting the flag before posting keeps later
                    // ticks from queueing another.
                    if (!mainActivity.syncPending && Intrinsics.areEqual(mainActivity.getSharedPreferences("store_consent", 0).getString("policy", ""), "2026-10-06")) {
                        mainActivity.syncPending = true;
                        SessionRepository sessionRepository = mainActivity.auth;
                        if (sessionRepository == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("auth");
                            throw null;
                        }
                        sessionRepository.postTask(new MainCallback(mainActivity, 2), new RemoteTask(sessionRepository, 0));
                    }
                    // Sign-in is checked on every tick, but the next tick is scheduled only while
                    // resumed.
                    mainActivity.ensureSignedIn(null);
                    if (!mainActivity.resumed) {
                        return;
                    }
                    mainActivity.handler.postDelayed(this, 30000L);
                    return;
                }
                case 0: 
            }
            AppUpdateActivity activity = (AppUpdateActivity)this.target;
            // The query runs only for a recorded download not yet verifying or verified; the
            // repost below happens either way.
            if (activity.downloadId >= 0L && !activity.verifying && !activity.verified) {
                try (Cursor cursor = activity.downloadManager.query(new DownloadManager.Query().setFilterById(activity.downloadId))) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                        long bytesSoFar = cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far"));
                        // Status 8 is success and hands off to verification; 16 is failure, which
                        // removes the download, forgets its id in memory and preferences, and
                        // offers a retry.
                        if (status == 8) {
                            activity.verifyDownload();
                        } else if (status == 16) {
                            activity.downloadManager.remove(activity.downloadId);
                            activity.downloadId = -1L;
                            activity.getSharedPreferences("official_app_update", 0).edit().remove("download_id").apply();
                            activity.showAction("\u91cd\u8bd5\u4e0b\u8f7d", true);
                            if (!activity.forceUpdate) {
                                activity.laterButton.setText("\u7a0d\u540e");
                            }
                            activity.setStatus("\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                        } else {
                            // Percent is bytes times 100 over the expected size, capped at 100:
                            // 2,500,000 of 10,000,000 gives 25. A zero fileSize throws
                            // ArithmeticException, which the catch below reports as waiting.
                            int percent = (int)Math.min(100L, bytesSoFar * 100L / activity.metadata.fileSize);
                            activity.progressBar.setProgress(percent);
                            // Status 4 is paused, 1 pending; others, such as running, show percent
                            // and both sizes.
                            if (status == 4) {
                                activity.setStatus("\u4e0b\u8f7d\u5df2\u6682\u505c\uff0c\u7b49\u5f85\u7f51\u7edc \u00b7 " + percent + "%");
                            } else if (status == 1) {
                                activity.setStatus("\u7b49\u5f85\u4e0b\u8f7d\u670d\u52a1\u2026");
                            } else {
                                activity.setStatus("\u6b63\u5728\u4e0b\u8f7d " + percent + "% \u00b7 " + AppUpdateActivity.formatSize(bytesSoFar) + "/" + AppUpdateActivity.formatSize(activity.metadata.fileSize));
                            }
                        }
                    } else {
                        // A missing row means the record is gone, so state resets as on failure
                        // but nothing is removed from DownloadManager.
                        activity.downloadId = -1L;
                        activity.getSharedPreferences("official_app_update", 0).edit().remove("download_id").apply();
                        activity.showAction("\u91cd\u8bd5\u4e0b\u8f7d", true);
                        if (!activity.forceUpdate) {
                            activity.laterButton.setText("\u7a0d\u540e");
                        }
                        activity.setStatus("\u4e0b\u8f7d\u4efb\u52a1\u5df2\u4e2d\u65ad\uff0c\u8bf7\u91cd\u8bd5");
                    }
                }
                catch (RuntimeException runtimeException) {
                    // Runtime errors from the query or cursor keep downloadId, so the next tick
                    // queries again.
                    activity.setStatus("\u6b63\u5728\u7b49\u5f85\u7cfb\u7edf\u4e0b\u8f7d\u670d\u52a1\u2026");
                }
            }
            if (!activity.isFinishing()) {
                activity.handler.postDelayed(this, 1000L);
            }
        }
        catch (Throwable throwable) {
            // JSONObject.put declares a checked exception; pass everything on unchecked
            throw rethrow(throwable);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked Throwable passes
     * undeclared; the erased cast throws the original object, and the return type only lets
     * callers write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
