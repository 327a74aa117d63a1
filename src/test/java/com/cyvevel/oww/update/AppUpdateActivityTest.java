/*
 * Drives the update path end to end under Robolectric. A release published on StandInServer makes
 * the signed-in home open AppUpdateActivity. The test then completes that screen's download by
 * hand through ShadowDownloadManager, after which come hash and signer verification and a
 * PackageInstaller session. ArchiveSignersShadow is installed as a shadow so the test's APK can
 * report its signers. The installer's replies are simulated by sending the activity's own
 * PendingIntent with status extras.
 */
package com.cyvevel.oww.update;

import static com.cyvevel.rdpwatch.AppHarness.click;
import static com.cyvevel.rdpwatch.AppHarness.texts;
import static com.cyvevel.rdpwatch.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import com.cyvevel.rdpwatch.AppHarness;
import com.cyvevel.rdpwatch.MainActivity;

import standin.ArchiveSignersShadow;

/** Job 12: update check from home and after sign-in, the update screen, download, verification, install. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArchiveSignersShadow.class)
public class AppUpdateActivityTest {
    private static final String PACKAGE = "com.cyvevel.control";
    private AppHarness app;
    /**
     * The bytes of the APK packaged as a test resource, served as the release and used to check
     * the shown size.
     */
    private byte[] apk;
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.agreeToPolicy(true);
        // Signed in, so the home screen's startup check runs as a signed-in user and can find a
        // published release.
        app.signIn("updater");
        try (InputStream in = getClass().getResourceAsStream("/update-2.1.0.apk")) {
            apk = in.readAllBytes();
        }
    }

    @After
    public void tearDown() {
        if (home != null) {
            home.pause().stop().destroy();
        }
        app.server.stop();
    }

    private MainActivity launchHome() throws Exception {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = home.get();
        waitFor(() -> activity.accountNote.startsWith("已登录"));
        return activity;
    }

    /** The signed-in check looks for an update on its own and opens the screen for it. */
    private AppUpdateActivity openOfferedUpdate(String policy) throws Exception {
        app.server.publishRelease(PACKAGE, "2.1.0", policy, "", "修复了连接问题", apk);
        return nextUpdateScreen(launchHome());
    }

    private static AppUpdateActivity nextUpdateScreen(Activity activity) throws Exception {
        // The update screen is started by another activity, so the test builds it from the
        // captured intent; getNextStartedActivity also removes that intent from the queue.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppUpdateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AppUpdateActivity.class, intent).setup().get();
    }

    @Test
    public void manualCheckWithNothingNewSaysSo() throws Exception {
        MainActivity activity = launchHome();
        click(activity, "检查新版本");
        // With nothing published, the manual check reports that the app is current.
        waitFor(() -> "当前已是官网最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void optionalUpdateCanBePutOff() throws Exception {
        AppUpdateActivity update = openOfferedUpdate("optional");
        assertTrue(texts(update).contains("修复了连接问题"));
        assertTrue(texts(update).contains("安装包 " + AppUpdateActivity.formatSize(apk.length)));
        click(update, "稍后");
        assertTrue(update.isFinishing());
        // Putting off stores the release's hash as deferred in official_app_update.
        assertEquals(update.metadata.sha256, app.context.getSharedPreferences("official_app_update", 0).getString("deferred", ""));
        // A manual check shows a put-off update again.
        MainActivity activity = home.get();
        click(activity, "检查新版本");
        assertEquals("2.1.0", nextUpdateScreen(activity).metadata.version);
    }

    @Test
    public void forcedUpdateLeavesTheAppOnLaterAndBack() throws Exception {
        AppUpdateActivity update = openOfferedUpdate("force");
        assertTrue(update.forceUpdate);
        // With a forced update, back closes the screen and records no deferral.
        update.onBackPressed();
        assertTrue(update.isFinishing());
        assertEquals("", app.context.getSharedPreferences("official_app_update", 0).getString("deferred", ""));
    }

    /** The download manager's part: the served bytes go where the request says, and it reports done. */
    private void completeDownload(AppUpdateActivity update, boolean corrupt) throws Exception {
        ShadowDownloadManager downloads = shadowOf(update.downloadManager);
        DownloadManager.Request request = downloads.getRequest(update.downloadId);
        // Only the path and query of the requested URL are kept and fetched from the local
        // server's base URL, so the fetch reaches the local server whatever host the request
        // names.
        URI canonical = URI.create(shadowOf(request).getUri().toString());
        byte[] bytes;
        try (InputStream in = new URL(app.server.baseUrl() + canonical.getRawPath() + "?" + canonical.getRawQuery()).openStream()) {
            bytes = in.readAllBytes();
        }
        if (corrupt) {
            // Flipping the lowest bit of the middle byte keeps the size but changes the SHA-256.
            bytes[bytes.length / 2] ^= 1;
        }
        Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), bytes);
        shadowOf(request).setBytesSoFar(bytes.length);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // One second of looper time lets main-thread work due in that span run, so the activity
        // can see the finished download.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aVerifiedDownloadIsOfferedForInstall() throws Exception {
        // The installed app was signed with the release key that signed the update.
        PackageManager pm = app.context.getPackageManager();
        // The installed package's signing info is set to the signers read from this APK, so the
        // installed and update signers match.
        shadowOf(pm).getInternalMutablePackageInfo(PACKAGE).signingInfo = ArchiveSignersShadow.signingInfo(ArchiveSignersShadow.signers(writeTemp(apk)));
        AppUpdateActivity update = openOfferedUpdate("optional");
        click(update, "下载更新");
        completeDownload(update, false);
        waitFor(() -> update.verified);
        assertTrue(texts(update).contains("安装"));
        // With installs allowed, the install click opens one session.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        click(update, "安装");
        assertEquals(1, pm.getPackageInstaller().getAllSessions().size());
        // The installer answers through the commit's PendingIntent: its confirmation screen, then a cancel.
        PendingIntent answer = PendingIntent.getActivity(update, pm.getPackageInstaller().getAllSessions().get(0).getSessionId(),
                new Intent(update, AppUpdateActivity.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        answer.send(update, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        // The pending-user-action reply restarts the update screen, which then starts the
        // confirmation intent it carried.
        assertEquals(confirm.getAction(), shadowOf(nextUpdateScreen(update)).getNextStartedActivity().getAction());
        answer.send(update, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE_ABORTED).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "安装已取消"));
        AppUpdateActivity failed = nextUpdateScreen(update);
        assertTrue(texts(failed).contains("安装已取消"));
        // After an aborted install the button is still there and opens a second session.
        click(failed, "安装");
        assertEquals(2, pm.getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void aCorruptedDownloadIsRefusedAndCanBeFetchedAgain() throws Exception {
        AppUpdateActivity update = openOfferedUpdate("optional");
        click(update, "下载更新");
        completeDownload(update, true);
        // Waits for verification to end rather than succeed.
        waitFor(() -> !update.verifying);
        assertTrue(texts(update).contains("重新下载"));
        assertTrue(texts(update).contains("更新包 SHA-256 校验失败，请重新下载"));
        // A failed check drops the download id to -1, and a retry enqueues a new one.
        assertEquals(-1L, update.downloadId);
        click(update, "重新下载");
        assertTrue(update.downloadId >= 0L);
    }

    private static String writeTemp(byte[] bytes) throws Exception {
        File file = File.createTempFile("update", ".apk");
        // Deleted when the JVM exits; ArchiveSignersShadow.signers needs only its path.
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }
}
