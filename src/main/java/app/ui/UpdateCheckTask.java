/*
 * Mode 0 runs on UpdateChecker's executor, and the failure step runs on the checker's main-looper
 * handler; the two share state only through the checker's fields. The fetch builds a query for
 * this package and its installed version, requires HTTP 200, reads at most 65536 bytes, parses
 * UpdateMetadata and posts an UpdateResultTask. Any exception along the way, including JSON
 * errors, metadata validation failures or a missing package, posts a mode 1 copy of this task
 * instead. The failure step releases the checking flag, consumes a pending toast request and
 * backdates the last-check time.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.net.ApiClient;

/**
 * 更新检查的两个阶段：模式 0 在后台线程拉取更新元数据，其他模式在主线程处理检查失败。
 */
public final class UpdateCheckTask implements Runnable {
    public final int mode;
    public final UpdateChecker checker;
    public final boolean force;

    public UpdateCheckTask(UpdateChecker checker, boolean force, int mode) {
        this.mode = mode;
        this.checker = checker;
        this.force = force;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                final boolean force = this.force;
                final UpdateChecker checker = this.checker;
                final Handler handler = checker.handler;
                final Context appContext = checker.activity;
                HttpURLConnection connection = null;
                final String responseBody;
                final UpdateMetadata metadata;
                try {
                    PackageInfo packageInfo = appContext.getPackageManager()
                            .getPackageInfo(appContext.getPackageName(), 0);
                    String currentVersion = packageInfo.versionName;
                    // ApiClient.serviceUrl receives the default endpoint and returns the base used
                    // here. The version is URL-encoded because versionName may hold characters
                    // that are not allowed in a query.
                    URL url = new URL(ApiClient.serviceUrl(appContext, "https://www.updates.example/app/app-update.php")
                            + "?package=" + appContext.getPackageName()
                            + "&version=" + URLEncoder.encode(currentVersion, "UTF-8"));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // With redirects turned off, a 3xx reply fails the 200 check below and takes
                    // the failure path.
                    connection.setInstanceFollowRedirects(false);
                    int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Update service unavailable");
                    }
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // 防止响应无限增长耗内存。
                            if (output.size() + read > 65536) {
                                throw new IOException("Metadata too large");
                            }
                            output.write(buffer, 0, read);
                        }
                        // Decoding once, after all chunks are in, avoids splitting a multi-byte
                        // UTF-8 character across buffer boundaries.
                        responseBody = output.toString("UTF-8");
                    }
                    // parse returns null when the service reports no update, and UpdateResultTask
                    // accepts that null.
                    metadata = UpdateMetadata.parse(responseBody, appContext.getPackageName());
                    // The raw body is passed along with the parsed form so the update screen can
                    // receive the same JSON.
                    handler.post(new UpdateResultTask(checker, force, metadata, currentVersion, responseBody));
                } catch (Exception e) {
                    // 失败时回主线程处理。
                    handler.post(new UpdateCheckTask(checker, force, 1));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                break;
            }
            default: {
                UpdateChecker checker = this.checker;
                final Activity activity = (Activity) checker.activity;
                checker.checking = false;
                // pendingToast is read before it is cleared, so a toast requested by either source
                // is shown once.
                final boolean requestedToast = force || checker.pendingToast;
                checker.pendingToast = false;
                // 约 1 分钟后允许再次自动检查。
                checker.lastCheckTime = SystemClock.elapsedRealtime() - 1_740_000L;
                if (requestedToast
                        && checker.active
                        && checker.visible
                        && !activity.isDestroyed()) {
                    Toast.makeText(activity, "无法检查更新，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
