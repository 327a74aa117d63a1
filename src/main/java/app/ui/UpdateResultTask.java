/*
 * Runs on the main thread after a successful fetch. It first clears checking and consumes
 * pendingToast. If the checker or the activity is no longer usable, it zeroes lastCheckTime and
 * stops, so the next visible state triggers a new check. A newer release opens AppUpdateActivity
 * with the raw JSON, unless its hash is stored as deferred until a later time. Otherwise a cached
 * download that is no longer newer than the installed app is cleared.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.update.verify.UpdateHelper;

import com.cyvevel.oww.update.AppUpdateActivity;
import com.cyvevel.rdpwatch.MainActivity;

/**
 * 在主线程处理更新检查结果：必要时打开更新页，否则清理过期的缓存更新并按需提示。
 */
public final class UpdateResultTask implements Runnable {
    public final UpdateChecker checker;
    public final boolean force;
    public final UpdateMetadata metadata;
    public final String versionName;
    public final String metadataJson;

    public UpdateResultTask(UpdateChecker checker, boolean force, UpdateMetadata metadata, String versionName, String metadataJson) {
        this.checker = checker;
        this.force = force;
        this.metadata = metadata;
        this.versionName = versionName;
        this.metadataJson = metadataJson;
    }

    @Override
    public final void run() {
        UpdateChecker checker = this.checker;
        final MainActivity activity = (MainActivity) checker.activity;
        checker.checking = false;
        final boolean requestedToast = force || checker.pendingToast;
        checker.pendingToast = false;
        if (!checker.active || !checker.visible || activity.isFinishing() || activity.isDestroyed()) {
            checker.lastCheckTime = 0;
            return;
        }
        if (metadata != null
                && UpdateMetadata.compareVersions(metadata.version, versionName) > 0
                && (!"none".equals(metadata.updatePolicy) || metadata.isUpdateRequired(versionName))) {
            boolean blockingDue = metadata.isUpdateRequired(versionName);
            // 非强制、非手动检查且同一安装包仍在推迟期内时不打开更新页。
            if (blockingDue || requestedToast
                    || (!metadata.sha256.equals(activity.getSharedPreferences("official_app_update", Context.MODE_PRIVATE).getString("deferred", ""))
                    || System.currentTimeMillis() >= activity.getSharedPreferences("official_app_update", Context.MODE_PRIVATE).getLong("deferred_until", 0))) {
                activity.startActivity(new Intent(activity, AppUpdateActivity.class)
                        .putExtra("metadata", metadataJson));
                return;
            }
            return;
        }
        String cachedMetadata = activity.getSharedPreferences("official_app_update", Context.MODE_PRIVATE)
                .getString("metadata", "");
        // An empty cache makes the JSON parser throw, and the empty catch absorbs it, so nothing
        // is cleared.
        try {
            UpdateMetadata cachedUpdate = UpdateMetadata.parse(cachedMetadata, activity.getPackageName());
            String currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            // 缓存的更新已不比当前版本新时清理。
            if (cachedUpdate != null && UpdateMetadata.compareVersions(cachedUpdate.version, currentVersion) <= 0) {
                UpdateHelper.clearUpdateDownload(activity, cachedUpdate);
            }
        } catch (Exception ignored) {
        }
        // This toast is reached only when no newer release was offered.
        if (requestedToast) {
            Toast.makeText(activity, "当前已是官网最新版本", Toast.LENGTH_SHORT).show();
        }
    }
}
