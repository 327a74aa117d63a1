package com.cyvevel.oww.update;

import android.app.DownloadManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.menu.BaseActivity;
import app.ui.UpdateMetadata;

/** The update screen (it comes with the update issue); the members used so far. */
public final class AppUpdateActivity extends BaseActivity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean forceUpdate;
    public boolean verified;
    public boolean verifying;
    public long downloadId = -1L;
    public UpdateMetadata metadata;
    public DownloadManager downloadManager;
    public TextView laterButton;
    public ProgressBar progressBar;

    public static String formatSize(long bytes) {
        return String.format(java.util.Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    public void verifyDownload() {
    }

    public void showAction(String label, boolean visible) {
    }

    public void setStatus(String status) {
    }
}
