/*
 * Schedules update checks for MainActivity. setVisible and checkUpdate start at most one fetch at
 * a time on a single background thread. The tasks they launch report back through handler and
 * clear checking when done.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cyvevel.rdpwatch.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 自更新后台检查器：
 * <ul>
 *   <li>页面可见且距上次检查超过 30 分钟时发起一次检查。</li>
 *   <li>检查在独立的单线程 Executor 中执行。</li>
 *   <li>失败时约 1 分钟后可再次自动检查；仅在请求提示时弹出失败提示。</li>
 * </ul>
 */
public final class UpdateChecker {
    /**
     * 30 minutes, or 1,800,000 ms, between automatic checks.
     */
    private static final long INTERVAL_MS = 30L * 60 * 1000;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public long lastCheckTime;
    public boolean checking;
    public boolean active;
    public boolean visible;
    public final MainActivity activity;
    public boolean pendingToast;

    public UpdateChecker(MainActivity activity) {
        this.activity = activity;
    }

    /** 可见性变化时调用；离开可见状态会重置检查时间与待提示标记。 */
    public final void setVisible(boolean visible) {
        // Zero marks the state of never having checked, so the next time the page becomes visible
        // a check starts at once.
        if (this.visible && !visible) {
            lastCheckTime = 0;
            pendingToast = false;
        }
        this.visible = visible;
        if (active && visible
                && (lastCheckTime == 0
                || SystemClock.elapsedRealtime() - lastCheckTime > INTERVAL_MS)) {
            checkUpdate(false);
        }
    }

    /**
     * 在后台线程拉取更新元数据，结果回主线程处理。
     */
    public final void checkUpdate(final boolean force) {
        if (!active || !visible || checking || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // checking and lastCheckTime are set before submission, so calls made while the fetch runs
        // return early at the guard above.
        checking = true;
        lastCheckTime = SystemClock.elapsedRealtime();
        executor.execute(new UpdateCheckTask(this, force, 0));
    }

}
