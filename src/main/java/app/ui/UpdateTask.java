/*
 * Runs one update-screen action chosen by kind: 0 installs, 2 leaves the screen (finishing the
 * affinity stack when the update is forced), 1 starts the download flow, and any other kind runs
 * verification and posts its outcome to the activity's handler. The download branch shares
 * downloadId, verifying and verified with the progress poller, and saves the download id under the
 * same preferences key the poller clears on failure.
 */
package app.ui;

import android.app.DownloadManager;
import android.net.Uri;

import app.update.verify.UpdateHelper;

import com.cyvevel.oww.update.AppUpdateActivity;

import java.io.File;
import java.io.IOException;

public final class UpdateTask
implements Runnable {
    public final int kind;
    public final AppUpdateActivity activity;

    public UpdateTask(AppUpdateActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        DownloadManager.Request request;
        switch (this.kind) {
            case 0: {
                this.activity.install();
                return;
            }
            case 2: {
                if (this.activity.forceUpdate) {
                    this.activity.finishAffinity();
                    return;
                }
                this.activity.dismiss();
                return;
            }
            case 1: {
                // An already verified package installs directly.
                if (this.activity.verified) {
                    this.activity.install();
                } else {
                    // A running download or verification makes a repeated tap do nothing, so
                    // repeated taps don't enqueue another download.
                    if (this.activity.downloadId >= 0L || this.activity.verifying) {
                        return;
                    }
                    // A previously verified file for this metadata skips the download and goes
                    // straight to verification.
                    if (UpdateHelper.verifiedApkFile(this.activity, this.activity.metadata).isFile()) {
                        this.activity.verifyDownload();
                        return;
                    }
                    String savedJson = this.activity.getSharedPreferences("official_app_update", 0).getString("metadata", "");
                    try {
                        UpdateMetadata saved = UpdateMetadata.parse(savedJson, this.activity.getPackageName());
                        // A saved download for a different hash is cleared before the new one
                        // starts; unreadable or missing saved metadata is ignored.
                        if (saved != null && !saved.sha256.equals(this.activity.metadata.sha256)) {
                            UpdateHelper.clearUpdateDownload(this.activity, saved);
                        }
                    }
                    catch (Exception exception) {
                        // unreadable saved metadata is skipped
                    }
                    try {
                        // Any failure in this block, including these IOExceptions, enqueue errors
                        // or a bad URL, lands in the catch and shows a retry action.
                        if (this.activity.getExternalFilesDir(null) == null) {
                            throw new IOException("\u66f4\u65b0\u5b58\u50a8\u4e0d\u53ef\u7528");
                        }
                        File file = UpdateHelper.downloadedApkFile(this.activity, this.activity.metadata);
                        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                            throw new IOException("\u65e0\u6cd5\u521b\u5efa\u66f4\u65b0\u76ee\u5f55");
                        }
                        // A leftover file at the target path must be removable, or the download is
                        // not started.
                        if (file.exists() && !file.delete()) {
                            throw new IOException("\u65e0\u6cd5\u66ff\u6362\u65e7\u66f4\u65b0\u5305");
                        }
                        request = new DownloadManager.Request(Uri.parse(this.activity.metadata.downloadUrl));
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder = stringBuilder.append("\u5e94\u7528\u66f4\u65b0 ");
                        request.setTitle(stringBuilder.append(this.activity.metadata.version).toString());
                        request.setMimeType("application/vnd.android.package-archive");
                        // Notification visibility 1 keeps the system notification shown during the
                        // download and after it completes.
                        request.setNotificationVisibility(1);
                        stringBuilder = new StringBuilder();
                        // The file lands in official-updates/<sha256>.apk under the app's external
                        // files directory, named by hash.
                        request.setDestinationInExternalFilesDir(this.activity, null, stringBuilder.append("official-updates/").append(this.activity.metadata.sha256).append(".apk").toString());
                        this.activity.downloadId = this.activity.downloadManager.enqueue(request);
                        // Persisting the metadata and id lets a later run find this download; the
                        // deferred flag is dropped at the same time.
                        this.activity.getSharedPreferences("official_app_update", 0).edit().putString("metadata", this.activity.metadataJson).putLong("download_id", this.activity.downloadId).remove("deferred").apply();
                        this.activity.startProgressPolling();
                        return;
                    }
                    catch (Exception exception) {
                        this.activity.downloadId = -1L;
                        this.activity.showAction("\u91cd\u8bd5\u4e0b\u8f7d", true);
                        this.activity.setStatus("\u65e0\u6cd5\u5f00\u59cb\u4e0b\u8f7d\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u548c\u5b58\u50a8\u7a7a\u95f4");
                    }
                }
                return;
            }
            default: 
        }
        AppUpdateActivity activity = this.activity;
        Exception error = null;
        try {
            // Exceptions are captured rather than thrown so the UI task always receives either
            // null or the error.
            UpdateHelper.prepareVerifiedUpdate(activity, activity.metadata);
        }
        catch (Exception exception) {
            error = exception;
        }
        activity.handler.post(new UiActionTask(activity, error, 0));
    }
}
