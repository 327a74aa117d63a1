/*
 * Shows one offered update from the JSON in the "metadata" extra and takes it through download,
 * background verification and platform installation, updating the status line and main button at
 * each step. onCreate parses the metadata, resumes a saved download id only when the stored
 * metadata has the same sha256, then picks a starting point: an installer result in the launching
 * intent, an already verified file, or a running download. verifyDownload hands work to a
 * single-thread executor and onVerified reports back. install commits a PackageInstaller session
 * whose result relaunches this activity with the same metadata, ending in onInstallStatus.
 */
package com.cyvevel.oww.update;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.menu.BaseActivity;
import app.menu.ViewBuilder;
import app.ui.BackCallback;
import app.ui.IntentHelper;
import app.ui.PollingTask;
import app.ui.UpdateMetadata;
import app.ui.UpdateTask;
import app.update.verify.UpdateHelper;
import kotlin.Unit;

/**
 * The update screen: release notes and size, then download (DownloadManager), verification and
 * installation through the platform installer. A forced update leaves the app on "later" and Back.
 */
public final class AppUpdateActivity extends BaseActivity {
    /** How long "稍后" puts off the same package. */
    private static final long DEFER_MS = 24L * 60 * 60 * 1000;

    /**
     * Main-looper handler, so polling posted here runs on the UI thread; onDestroy clears
     * everything still queued on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so verification tasks run one at a time; shutdownNow in onDestroy drops
     * queued ones and attempts to interrupt a running one.
     */
    private final ExecutorService verifier = Executors.newSingleThreadExecutor();
    /**
     * From isUpdateRequired against the installed versionName; it relabels the second button and
     * makes Back close the whole task instead of deferring.
     */
    public boolean forceUpdate;
    public boolean verified;
    /**
     * Re-entry guard for verifyDownload, cleared when onVerified reports either outcome.
     */
    public boolean verifying;
    /**
     * -1 means no known download; a value of 0 or more is taken from the saved preferences only
     * when the saved package hash matches this one.
     */
    public long downloadId = -1L;
    public UpdateMetadata metadata;
    /**
     * The raw extra, kept so the installer's result can relaunch this activity with the same
     * metadata.
     */
    public String metadataJson;
    public DownloadManager downloadManager;
    public TextView actionButton;
    public TextView laterButton;
    public TextView statusText;
    public ProgressBar progressBar;

    /**
     * Below 1048576 bytes the size is shown in KB, otherwise in MB, both with one decimal; e.g.
     * 1536 gives "1.5 KB" and 3145728 gives "3.0 MB". Locale.ROOT keeps the decimal separator a
     * dot on every device.
     */
    public static String formatSize(long bytes) {
        return bytes < 1048576L ? String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
                : String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.metadataJson = getIntent().getStringExtra("metadata");
        String installed;
        try {
            this.metadata = UpdateMetadata.parse(this.metadataJson, getPackageName());
            installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception invalid) {
            this.metadata = null;
            installed = null;
        }
        if (this.metadata == null) {
            finish();
            return;
        }
        // Reached only when the whole try block succeeded, so installed is the versionName the
        // package manager reported.
        this.forceUpdate = this.metadata.isUpdateRequired(installed);
        this.downloadManager = getSystemService(DownloadManager.class);
        SharedPreferences prefs = getSharedPreferences("official_app_update", 0);
        try {
            UpdateMetadata saved = UpdateMetadata.parse(prefs.getString("metadata", ""), getPackageName());
            // A saved download for a different release is ignored, and downloadId stays -1 so that
            // release starts fresh.
            if (saved != null && saved.sha256.equals(this.metadata.sha256)) {
                this.downloadId = prefs.getLong("download_id", -1L);
            }
        } catch (Exception unreadable) {
            // An unreadable saved download is simply not resumed.
        }
        buildScreen(installed);
        // OnBackInvokedDispatcher exists only from API 33; older versions reach onBackPressed
        // instead.
        if (Build.VERSION.SDK_INT >= 33) {
            IntentHelper.registerBackCallback(getOnBackInvokedDispatcher(), new BackCallback(this));
        }
        // Order matters: an installer result from a relaunch is handled first, then an existing
        // verified file is checked again, and only then is a saved download polled; with none of
        // these the screen waits for "下载更新".
        if (getIntent().hasExtra(PackageInstaller.EXTRA_STATUS)) {
            onInstallStatus(getIntent());
        } else if (UpdateHelper.verifiedApkFile(this, this.metadata).isFile()) {
            verifyDownload();
        } else if (this.downloadId >= 0L) {
            setStatus("正在下载…");
            showAction("下载中", false);
            startProgressPolling();
        }
    }

    private void buildScreen(String installed) {
        // The subtitle shows installed and offered versions, e.g. "版本 1.2 → 1.3".
        ViewGroup page = ViewBuilder.buildScreenWithDefaults(this, this.forceUpdate ? "需要更新" : "发现新版本",
                "版本 " + installed + " → " + this.metadata.version, 8);
        page.addView(ViewBuilder.createText(this, "安装包 " + formatSize(this.metadata.fileSize), 11.0F, ViewBuilder.colorSubtle, true));
        // Empty release notes fall back to a fixed sentence.
        page.addView(ViewBuilder.createTextWithDefaults(this, this.metadata.releaseNotes.isEmpty() ? "修复问题并改进体验。" : this.metadata.releaseNotes, 0.0F, 0, 28));
        // Horizontal bar with max 100, so progress is a percentage; onVerified sets it to 100.
        this.progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        this.progressBar.setMax(100);
        page.addView(this.progressBar);
        this.statusText = ViewBuilder.createText(this, this.forceUpdate ? "当前版本已停止使用，请更新后继续。" : "更新包经官网校验后安装。", 11.0F, ViewBuilder.colorAccentLight, true);
        page.addView(this.statusText);
        // What the main button does is decided inside UpdateTask code 1; its label and enabled
        // state are changed later through showAction.
        this.actionButton = (TextView) ViewBuilder.makeButton(this, "下载更新", true, () -> {
            new UpdateTask(this, 1).run();
            return Unit.INSTANCE;
        });
        page.addView(this.actionButton);
        this.laterButton = (TextView) ViewBuilder.makeButton(this, this.forceUpdate ? "退出应用" : "稍后", false, () -> {
            new UpdateTask(this, 2).run();
            return Unit.INSTANCE;
        });
        page.addView(this.laterButton);
    }

    @Override
    public void onBackPressed() {
        // A forced update offers no way back into the app: Back closes the task, while a normal
        // update defers like "稍后".
        if (this.forceUpdate) {
            finishAffinity();
        } else {
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Dropping pending posts keeps queued polling from touching views of a destroyed activity.
        this.handler.removeCallbacksAndMessages(null);
        this.verifier.shutdownNow();
        super.onDestroy();
    }

    public void startProgressPolling() {
        this.handler.post(new PollingTask(0, this));
    }

    /** Checks the finished download on a background thread; the outcome comes back through onVerified. */
    public void verifyDownload() {
        if (this.verifying) {
            return;
        }
        this.verifying = true;
        setStatus("正在校验更新包…");
        showAction("校验中", false);
        // UpdateTask code 3 runs on the verifier thread, not on the UI thread.
        this.verifier.execute(new UpdateTask(this, 3));
    }

    public void onVerified(Exception error) {
        this.verifying = false;
        if (error == null) {
            this.verified = true;
            this.progressBar.setProgress(100);
            setStatus("校验通过，可以安装");
            showAction("安装", true);
            return;
        }
        // A refused package is forgotten, so "重新下载" fetches it again.
        this.downloadId = -1L;
        getSharedPreferences("official_app_update", 0).edit().remove("download_id").apply();
        String message = error.getMessage();
        // The error's own message is shown when it has one, otherwise a fixed retry hint.
        setStatus(message == null ? "更新包校验失败，请重新下载" : message);
        showAction("重新下载", true);
    }

    /** Hands the verified package to the platform installer, after the user allowed this source. */
    public void install() {
        // From API 26 the user must allow installs from this app; the settings screen opens and
        // the user taps "安装" again after granting, since this method returns here.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
            setStatus("请允许安装来自本应用的更新后再点“安装”");
            return;
        }
        File apk = UpdateHelper.verifiedApkFile(this, this.metadata);
        try {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // The session is tied to this app's package name, so a package declaring another name
            // fails to install.
            params.setAppPackageName(getPackageName());
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                // The whole file is streamed into one session entry declared with its exact
                // length; fsync flushes it to the session before commit.
                try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    in.transferTo(out);
                    session.fsync(out);
                }
                Intent result = new Intent(this, AppUpdateActivity.class).putExtra("metadata", this.metadataJson);
                // The request code is the session id, giving each commit its own PendingIntent;
                // FLAG_MUTABLE lets the installer add EXTRA_STATUS, which onCreate detects when
                // this activity is relaunched.
                PendingIntent sender = PendingIntent.getActivity(this, sessionId, result,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(sender.getIntentSender());
            }
            setStatus("正在安装…");
            showAction("安装中", false);
        } catch (Exception e) {
            setStatus("无法启动安装：" + e.getMessage());
            showAction("安装", true);
        }
    }

    /** The platform installer's answer to a commit: its confirmation screen, success, or a failure. */
    private void onInstallStatus(Intent answer) {
        // A missing status is read as a failure.
        int status = answer.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer needs the user's confirmation; the intent it supplies in EXTRA_INTENT
            // opens that screen, and the final status is later sent to the same PendingIntent.
            startActivity((Intent) answer.getParcelableExtra(Intent.EXTRA_INTENT));
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            // Only a verified package is committed, so "安装" hands it to the installer again.
            this.verified = true;
            String message = answer.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            setStatus(message == null ? "安装失败，请重试" : message);
            showAction("安装", true);
            return;
        }
        // Success and pending confirmation both end in the installing state.
        setStatus("正在安装…");
        showAction("安装中", false);
    }

    /** "稍后": the same package is not offered again on its own for a day. */
    public void dismiss() {
        // Stores the package hash and an end time, so a different release is not held back;
        // deferring at t ms records t + 86400000.
        getSharedPreferences("official_app_update", 0).edit().putString("deferred", this.metadata.sha256)
                .putLong("deferred_until", System.currentTimeMillis() + DEFER_MS).apply();
        finish();
    }

    /**
     * visible actually controls enabled: a disabled button stays on screen at 55% opacity.
     */
    public void showAction(String label, boolean visible) {
        this.actionButton.setText(label);
        this.actionButton.setEnabled(visible);
        this.actionButton.setAlpha(visible ? 1.0F : 0.55F);
    }

    public void setStatus(String status) {
        this.statusText.setText(status);
    }
}
