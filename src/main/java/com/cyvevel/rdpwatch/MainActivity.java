/*
 * Drives the app's main screen flow. A consent page gates everything until the "policy" entry in
 * the store_consent preferences holds the expected marker; after that, ViewBuilder builds a home
 * menu, a role choice page and text detail pages into this activity, and each builder sets
 * onHomeScreen so the back button knows where to return. Actions that need an account pass through
 * checkAndRun, runAfterLogin and ensureSignedIn, which open AuthActivity, run the callback at
 * once, or first post a SessionRepository task. Lifecycle methods toggle resumed and
 * updater.active, restart the polling refreshTask on the main handler, and offer the first-run
 * tutorial dialog on resume.
 */
package com.cyvevel.rdpwatch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Objects;

import app.update.verify.UpdateHelper;

import com.cyvevel.control.R;
import com.cyvevel.rdpwatch.auth.AuthActivity;

import app.net.ApiClient;

import kotlin.jvm.functions.Function0;

import app.ui.PollingTask;
import app.ui.UpdateChecker;

import app.menu.ActionTask;
import app.menu.ActivityTask;
import app.menu.BaseActivity;
import app.menu.ClientType;
import app.menu.FeatureGate;
import app.menu.MainCallback;
import app.menu.MenuAction;
import app.menu.MenuActionTask;
import kotlin.text.StringsKt;
import menu.TutorialAction;
import app.menu.ViewBuilder;

import call.DialogListener;

import app.auth.ui.AuthSession;
import app.auth.ui.CloudPolicy;
import app.auth.ui.RemoteTask;
import app.auth.ui.SessionRepository;
import app.auth.ui.UserProfile;

/**
 * Screen state lives in public fields that the menu and task helpers read and write, so these
 * flags change outside the methods shown here.
 */
public final class MainActivity extends BaseActivity {

    public static final int initialMode;
    public SessionRepository auth;
    public UpdateChecker updater;
    /**
     * True only between onResume and onPause; ensureSignedIn and maybeStartLogin do nothing while
     * it is false.
     */
    public boolean resumed;
    /**
     * Set by the first ensureSignedIn call that passes its guards; nothing in this class clears
     * it, so later calls from this activity become no-ops.
     */
    public boolean signInStarted;
    public boolean syncPending;
    public boolean busy;
    public boolean stopped;
    /**
     * Limits maybeStartLogin to a single AuthActivity launch, since this class sets it but never
     * resets it.
     */
    public boolean startupLoginStarted;
    /**
     * Holds the tutorial dialog once shown; while it is non-null, showTutorialDialog and
     * maybeStartLogin skip their work, and onDestroy dismisses it.
     */
    public Dialog consentDialog;
    /**
     * Root view of the last built home page, reused by showHomePage when the signed-in username
     * has not changed.
     */
    public View homeView;
    /**
     * The account list item on the home page; refreshAccountRow looks up its children tagged
     * "label" and "note" and rewrites their text.
     */
    public LinearLayout accountRow;
    /**
     * Bound to the main looper, so posted work runs on the UI thread; onPause removes refreshTask
     * and onDestroy clears every callback.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True only while the home page is showing; every other page builder sets it false, and back
     * navigation, the tutorial and the startup login all check it.
     */
    public boolean onHomeScreen = true;
    /**
     * When non-blank, this text replaces the default note under the account row.
     */
    public String accountNote = "";
    /**
     * Username the cached homeView was built for, stored as an empty string when no one is signed
     * in.
     */
    public String lastAccount = "";
    /**
     * Polling task created with mode 1 and this activity; onResume removes any pending run before
     * calling it, so at most one chain of it is queued.
     */
    public final PollingTask refreshTask = new PollingTask(1, this);

    static {
        initialMode = 0;
    }

    // Shows a text page whose back button returns to the home screen.
    public static void showHomeDetail(MainActivity activity, String title, String content) {
        // The back action is a MenuActionTask referring to this class's showHome method, so
        // reading the page leads back to the home screen.
        activity.showDetailPage(title, content,
                new MenuActionTask(0, activity, MainActivity.class, "showHome", "showHome()V", 0, 0, 1));
    }

    /**
     * Returns true only when the policy is allowed and needs no update. Otherwise it zeroes
     * UpdateHelper.consentCheckedAt, hides the updater and shows a non-cancelable dialog whose
     * single button goes to DialogListener mode 2. For example, allowed=true with
     * updateRequired=true returns false and blocks.
     */
    public final boolean checkAppAvailable(CloudPolicy policy) {
        if (!policy.allowed || policy.updateRequired) {
            UpdateHelper.consentCheckedAt = 0L;
            updater.setVisible(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("应用暂不可用");
            String message = policy.message;
            // A blank or whitespace-only policy message falls back to the built-in default text.
            builder.setMessage(StringsKt.isBlank(message) ? "请检查应用状态和版本" : message)
                    .setPositiveButton("退出", new DialogListener(this, 2)).setCancelable(false).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Follows one of three paths: with no session it opens AuthActivity and the callback is not
     * run; with a session and valid consent from UpdateHelper it invokes the callback at once;
     * otherwise ensureSignedIn handles it.
     */
    public final void runAfterLogin(Function0 callback) {
        AuthSession session = ((ApiClient) auth.passwordStore).getSession();
        if (session == null) {
            this.startActivity(new Intent(this, AuthActivity.class));
        } else if (UpdateHelper.hasValidConsent(this)) {
            callback.invoke();
        } else {
            this.ensureSignedIn(callback);
        }
    }

    public final void maybeStartLogin() {
        // Every guard must hold: the activity is resumed, no startup login has run yet, no
        // tutorial dialog exists, and the home page is showing.
        if (this.resumed && !this.startupLoginStarted && this.consentDialog == null && this.onHomeScreen) {
            // Launches only for a signed-out user who has already acknowledged the tutorial,
            // because the "tutorial" preference must equal the marker.
            if (((ApiClient) auth.passwordStore).getSession() == null
                    && "2026-10-06".equals(this.getSharedPreferences("store_consent", 0).getString("tutorial", ""))) {
                // Set before startActivity so a second resume cannot launch AuthActivity again.
                this.startupLoginStarted = true;
                this.startActivity(new Intent(this, AuthActivity.class).putExtra("startup_login", true));
            }
        }
    }

    /**
     * Builds the controller role page. MenuAction ids 7 to 9 pick the three remote targets and id
     * 10 returns home; only the first button is built with the true flag.
     */
    public final void showRoleChoice() {
        this.onHomeScreen = false;
        ViewGroup group = ViewBuilder.buildScreenWithDefaults(this, "我是控制端", "选择你有权访问的远程设备", 8);
        group.addView(ViewBuilder.makeButton(this, "公网 RDP 远程桌面", true, new MenuAction(this, 7)));
        group.addView(ViewBuilder.makeButton(this, "安卓手机远控", false, new MenuAction(this, 8)));
        group.addView(ViewBuilder.makeButton(this, "用户电脑远控", false, new MenuAction(this, 9)));
        group.addView(ViewBuilder.makeButton(this, "返回主页", false, new MenuAction(this, 10)));
    }

    /**
     * Generic text page: a title with no subtitle, the content text, and one button that runs
     * backAction. onHomeScreen is cleared so the back key leads home.
     */
    public final void showDetailPage(String title, String content, Function0 backAction) {
        this.onHomeScreen = false;
        ViewGroup group = ViewBuilder.buildScreenWithDefaults(this, title, null, 12);
        group.addView(ViewBuilder.createTextWithDefaults(this, content, 0.0F, 0, 28));
        group.addView(ViewBuilder.makeButton(this, "已阅读 · 返回", true, backAction));
    }

    /**
     * Does nothing while busy or when FeatureGate reports the client type as disabled. Otherwise
     * the callback is wrapped in an ActionTask and goes through the login flow in runAfterLogin.
     */
    public final void checkAndRun(ClientType type, Function0 callback) {
        if (FeatureGate.checkEnabled(this, type, false) && !this.busy) {
            this.runAfterLogin(new ActionTask(this, type, callback, 0));
        }
    }

    public final void showTutorialDialog() {
        SharedPreferences preferences = this.getSharedPreferences("store_consent", 0);
        // Shown only when the tutorial has not been acknowledged, the home page is showing, and no
        // dialog is already held, so repeated resumes cannot stack dialogs.
        if (!"2026-10-06".equals(preferences.getString("tutorial", "")) && this.onHomeScreen && this.consentDialog == null) {
            // Mode 0 action bound to the preferences; the confirm button below wraps it with the
            // dialog in a mode 1 TutorialAction.
            TutorialAction onRead = new TutorialAction(this, preferences, 0);
            Dialog dialog = new Dialog(this);
            LinearLayout layout = new LinearLayout(this);
            // Orientation 1 is LinearLayout.VERTICAL, so the title, subtitle, scroll area and
            // button stack top to bottom.
            layout.setOrientation(1);
            layout.setPadding(ViewBuilder.dp(this, 18), ViewBuilder.dp(this, 16), ViewBuilder.dp(this, 18), ViewBuilder.dp(this, 14));
            layout.setBackground(ViewBuilder.roundedBackground(this, Color.rgb(20, 22, 27), 16));
            TextView title = ViewBuilder.createText(this, "首次使用完整教程", 16.0F, -1, true);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            layout.addView(title);
            layout.addView(ViewBuilder.createText(this, "首次使用说明 · 上下滑动阅读", 10.0F, ViewBuilder.colorAccentLight, true));
            ScrollView scroll = new ScrollView(this);
            scroll.addView(ViewBuilder.createTextWithDefaults(this,
                    "\u5f53\u524d\u5f00\u653e\u8303\u56f4\n\u9ed8\u8ba4\u4ec5\u5f00\u653e\u516c\u7f51 RDP \u8fdc\u7a0b\u684c\u9762\u3002\u53d7\u5236\u4e8e\u6210\u672c\u3001\u7f51\u901f\u3001\u6d41\u7545\u5ea6\u4e0e\u753b\u8d28\u4f53\u9a8c\u7b49\uff0c\u6682\u65f6\u4e0d\u5f00\u653e\u5b89\u5353\u624b\u673a\u8fdc\u7a0b\u63a7\u5236\u548c\u7528\u6237\u7535\u8111\u8fdc\u7a0b\u63a7\u5236\u3002\u529f\u80fd\u5f00\u653e\u72b6\u6001\u4ee5\u670d\u52a1\u5668\u4e91\u63a7\u4e3a\u51c6\uff1b\u4e0b\u65b9\u5b89\u5353\u6559\u7a0b\u4f9b\u6062\u590d\u5f00\u653e\u540e\u4f7f\u7528\u3002\n\n1. \u9009\u62e9\u4f60\u7684\u89d2\u8272\n\u4e3b\u9875\u9009\u62e9\u201c\u6211\u662f\u63a7\u5236\u7aef\u201d\u6216\u201c\u6211\u662f\u88ab\u63a7\u7aef\u201d\u3002\u624b\u8868\u4e00\u822c\u7528\u4f5c\u63a7\u5236\u7aef\uff1b\u624b\u673a\u4e5f\u53ef\u4ee5\u5b89\u88c5\u540c\u4e00\u5e94\u7528\u4f5c\u4e3a\u88ab\u63a7\u7aef\u3002\u53cc\u65b9\u767b\u5f55\u672c\u4eba\u7edf\u4e00\u8d26\u53f7\uff0c\u6700\u591a\u4e94\u53f0\u672c\u4eba\u8bbe\u5907\u540c\u65f6\u6388\u6743\u3002\n\n2. \u767b\u5f55\u4e0e\u6388\u6743\n\u8d26\u53f7\u9875\u652f\u6301\u8d26\u53f7\u5bc6\u7801\u3001\u6ce8\u518c\u3001\u624b\u673a\u626b\u63cf\u4e8c\u7ef4\u7801\u548c\u5df2\u6709\u7cfb\u5217\u5e94\u7528\u7684\u4e00\u952e\u6388\u6743\u3002\u9996\u6b21\u8054\u7f51\u6821\u9a8c\u7248\u672c\u3001\u7b7e\u540d\u53ca\u767b\u5f55\u72b6\u6001\uff0c\u66f4\u65b0\u5728\u767b\u5f55\u901a\u8fc7\u540e\u68c0\u6d4b\uff1b\u53ef\u9009\u66f4\u65b0\u53ef\u6682\u4e0d\u5b89\u88c5\u3002\n\n3. \u8fde\u63a5 Windows\nWindows \u9700\u542f\u7528\u8fdc\u7a0b\u684c\u9762\u5e76\u5177\u5907\u516c\u7f51\u53ef\u8fbe IP/\u57df\u540d\u3001\u7aef\u53e3\u548c\u8d26\u53f7\u5bc6\u7801\u3002\u5728\u201c\u516c\u7f51 RDP \u8fdc\u7a0b\u684c\u9762\u201d\u4e2d\u586b\u5199\u81ea\u5df1\u7684\u4fe1\u606f\uff0c\u7aef\u53e3\u5e38\u7528 3389\uff0c\u7528\u6237\u540d\u9ed8\u8ba4 administrator\uff0c\u57df\u6309\u9700\u586b\u5199\u3002\u9ed8\u8ba4\u4e0d\u63d0\u4f9b\u4efb\u4f55\u670d\u52a1\u5668\u6216\u5bc6\u7801\u3002\u9996\u6b21 TLS \u8bc1\u4e66\u786e\u8ba4\u524d\u8bf7\u6838\u5bf9\u670d\u52a1\u7aef\u6307\u7eb9\uff1b\u4e0d\u8981\u63a5\u53d7\u4e0d\u660e\u53d8\u5316\u3002\u9009\u62e9 NLA \u6216 TLS\uff0c\u81ea\u52a8\u6a21\u5f0f\u4e5f\u7981\u6b62\u660e\u6587\u4f20\u7edf RDP\u3002\n\n4. \u63a7\u5236 Windows\n\u5355\u51fb\u5de6\u952e\uff0c\u53cc\u51fb\u53cc\u51fb\uff1b\u957f\u6309\u53f3\u952e\uff1b\u62d6\u52a8\u6a21\u5f0f\u53ef\u62d6\u52a8\u7a97\u53e3\uff0c\u6307\u9488\u6a21\u5f0f\u53ef\u79fb\u52a8\u6307\u9488\u3002\u53cc\u6307\u7f29\u653e/\u5e73\u79fb\uff0c\u8868\u51a0/\u6eda\u8f6e\u6eda\u52a8\u3002\u60ac\u6d6e\u6309\u94ae\u6253\u5f00\u952e\u76d8\u3001\u7ec4\u5408\u952e\u3001\u89e6\u63a7\u6a21\u5f0f\u548c\u9002\u5408\u5c4f\u5e55\uff1b\u957f\u6309\u5207\u6362\u6307\u9488\u6a21\u5f0f\uff0c\u62d6\u52a8\u53ef\u8c03\u6574\u6309\u94ae\u4f4d\u7f6e\u3002\u8bbe\u7f6e\u53ef\u8c03\u6574\u8fdc\u7a0b\u5206\u8fa8\u7387\u4e0e\u5e38\u4eae\u3002\u8fdb\u5165\u540e\u53f0\u4f1a\u91ca\u653e Windows \u8fde\u63a5\uff0c\u8fd4\u56de\u540e\u53ef\u4f7f\u7528\u5df2\u4fdd\u5b58\u7684\u52a0\u5bc6\u914d\u7f6e\u91cd\u8fde\u3002\n\n5. \u51c6\u5907\u5b89\u5353\u88ab\u63a7\u7aef\n\u5728\u624b\u673a\u4e3b\u52a8\u9009\u62e9\u201c\u6211\u662f\u88ab\u63a7\u7aef\u201d\uff0c\u6309\u987a\u5e8f\u6253\u5f00\u65e0\u969c\u788d\u3001\u5141\u8bb8\u901a\u77e5\uff0c\u6309\u9700\u624b\u52a8\u5141\u8bb8\u7535\u6c60\u4f18\u5316\u8c41\u514d/\u5382\u5546\u81ea\u542f\u52a8\u3002\u70b9\u51fb\u201c\u786e\u8ba4\u6fc0\u6d3b\u5e76\u5171\u4eab\u5c4f\u5e55\u201d\u540e\u63a5\u53d7\u7cfb\u7edf\u5f55\u5c4f\u63d0\u793a\u3002\u8fd9\u91cc\u53ea\u5171\u4eab\u5c4f\u5e55\u4e0e\u64cd\u4f5c\uff0c\u4e0d\u91c7\u96c6\u97f3\u9891\u3002\u6fc0\u6d3b\u540e\u672c\u673a\u4f1a\u51fa\u73b0\u5728\u540c\u8d26\u53f7\u63a7\u5236\u7aef\u7684\u8bbe\u5907\u5217\u8868\uff1b12\u4f4d\u7eaf\u6570\u5b57\u8fde\u63a5\u7801\u662f\u5907\u7528\u5165\u53e3\uff0c\u4e0d\u8981\u53d1\u9001\u7ed9\u964c\u751f\u4eba\u3002\n\n6. \u8fde\u63a5\u5b89\u5353\n\u63a7\u5236\u7aef\u9009\u62e9\u201c\u8fde\u63a5\u5b89\u5353\u201d\uff0c\u5728\u201c\u672c\u4eba\u5df2\u6fc0\u6d3b\u8bbe\u5907\u201d\u4e2d\u70b9\u9009\u624b\u673a\u5373\u53ef\u76f4\u63a5\u8fde\u63a5\uff0c\u65e0\u9700\u8f93\u5165\u8fde\u63a5\u7801\u3002\u5217\u8868\u652f\u6301\u81ea\u52a8\u4e0e\u624b\u52a8\u5237\u65b0\uff1b\u4e5f\u53ef\u5c55\u5f00\u201c\u4f7f\u7528\u6570\u5b57\u8fde\u63a5\u7801\u201d\uff0c\u586b\u519912\u4f4d\u6570\u5b57\u5907\u7528\u7801\u3002\u4ec5\u5141\u8bb8\u540c\u8d26\u53f7\u672c\u4eba\u8bbe\u5907\uff1b\u88ab\u63a7\u7aef\u6fc0\u6d3b\u540e\u6301\u7eed\u76d1\u542c\uff0c\u624b\u8868\u4e0a\u7ebf\u540e\u76f4\u63a5\u4f20\u8f93\u753b\u9762\uff0c\u65e0\u9700\u9010\u6b21\u786e\u8ba4\u3002\u5355\u51fb/\u53cc\u51fb\u70b9\u51fb\uff0c\u957f\u6309\u957f\u6309\uff0c\u201c\u8fdc\u7aef\u6ed1\u52a8\u201d\u6a21\u5f0f\u4e0b\u5355\u6307\u6ed1\u52a8\u64cd\u4f5c\u624b\u673a\uff1b\u201c\u5e73\u79fb\u753b\u9762\u201d\u6a21\u5f0f\u4e0b\u5355\u6307\u79fb\u52a8\u89c2\u770b\u8303\u56f4\uff0c\u53cc\u6307\u59cb\u7ec8\u53ef\u4ee5\u7f29\u653e\u548c\u5e73\u79fb\u3002\u63a7\u5236\u7403\u4e0eWindows\u76f8\u540c\uff1a\u70b9\u51fb\u6253\u5f00\u64cd\u4f5c\u83dc\u5355\uff0c\u957f\u6309\u5207\u6362\u89e6\u63a7\u6a21\u5f0f\uff0c\u62d6\u52a8\u8c03\u6574\u4f4d\u7f6e\u3002\u83dc\u5355\u53ef\u6309\u5bbd\u5ea6\u653e\u5927\u3001\u9002\u5408\u5c4f\u5e55\u3001\u8f93\u5165\u6587\u5b57\uff0c\u5b89\u5353\u5feb\u6377\u64cd\u4f5c\u63d0\u4f9b\u8fd4\u56de\u3001\u4e3b\u9875\u53ca\u6700\u8fd1\u4efb\u52a1\u3002\u753b\u9762\u6309\u53cc\u65b9\u5c4f\u5e55\u81ea\u52a8\u9002\u914d\uff0c\u9ed1\u8fb9\u533a\u57df\u4e0d\u53d1\u9001\u5750\u6807\u3002\n\n7. \u6d41\u7545\u4e0e\u5b89\u5168\n\u4f18\u5148\u4f7f\u7528\u7a33\u5b9a Wi-Fi\u3002\u5b89\u5353\u9ed8\u8ba4\u6700\u957f\u8fb91280\u50cf\u7d20\u3001\u6700\u9ad824\u5e27\uff0c\u653e\u5927\u65f6\u8bf7\u6c42\u6700\u9ad81920\u50cf\u7d20\uff1b\u7f51\u7edc\u62e5\u585e\u65f6\u964d\u4f4e\u6e05\u6670\u5ea6\uff0c\u7f51\u7edc\u6062\u590d\u540e\u81ea\u52a8\u63d0\u5347\uff0c\u4f7f\u7528\u786c\u4ef6\u7f16\u89e3\u7801\u5e76\u81ea\u9002\u5e94\u7801\u7387\u3002\u76f4\u8fde\u5931\u8d25\u4e14\u672a\u914d\u7f6e\u72ec\u7acb\u4e2d\u7ee7\u65f6\u4f1a\u660e\u786e\u63d0\u793a\uff1b\u91cd\u8fde\u9700\u91cd\u65b0\u521b\u5efa\u4f1a\u8bdd\u3002\u89c6\u9891\u4e0d\u7ecf\u8fc7\u4e3b\u7ad9\uff1b\u8de8\u7f51\u53ef\u4f7f\u7528\u914d\u7f6e\u597d\u7684\u72ec\u7acb TURN \u670d\u52a1\u5668\u3002\n\n8. \u968f\u65f6\u505c\u6b62\n\u88ab\u63a7\u7aef\u53ef\u5728\u5e94\u7528\u4e2d\u6216\u901a\u77e5\u680f\u70b9\u201c\u505c\u6b62\u5171\u4eab\u201d\u3002\u5f55\u5c4f\u64a4\u9500\u3001\u65e0\u969c\u788d\u5173\u95ed\u3001\u8d26\u53f7\u5931\u6548\u3001\u4e91\u63a7\u62d2\u7edd\u3001\u8fde\u63a5\u5230\u671f\u6216\u957f\u65f6\u95f4\u5931\u8054\u4f1a\u505c\u6b62\u4f1a\u8bdd\u3002\u4e0d\u8981\u4e3a\u4e86\u4fdd\u6d3b\u5173\u95ed\u7cfb\u7edf\u5b89\u5168\u9632\u62a4\u3002\n\n9. \u8d2d\u4e70\u4e0e\u5e2e\u52a9\n\u6ca1\u6709\u516c\u7f51 Windows \u7535\u8111\uff0c\u6216\u9700\u8981\u5b89\u5353\u9ad8\u6027\u80fd\u4e91\u624b\u673a\u3001\u9ad8\u6027\u80fd\u4e91\u7535\u8111\uff0c\u53ef\u52a0\u5165 QQ \u7fa4 123456789 \u8054\u7cfb\u7fa4\u4e3b\u8d2d\u4e70\u3002\u5f00\u53d1\u8005\uff1a\u6797\u95f4\u9e7f\u3002\u4e3b\u9875\u53ef\u968f\u65f6\u91cd\u65b0\u67e5\u770b\u6559\u7a0b\u3001\u9690\u79c1\u653f\u7b56\u3001\u7528\u6237\u534f\u8bae\u548c\u66f4\u65b0\u3002\n",
                    11.5F, Color.rgb(210, 215, 224), 16));
            // Full width, zero height and weight 1 let the scroll view take whatever height is
            // left, so the button below stays on screen however long the text is.
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1.0F);
            layout.addView(scroll, scrollParams);
            layout.addView(ViewBuilder.makeButton(this, "我知道了", true, new TutorialAction(dialog, onRead, 1)));
            dialog.setContentView(layout);
            // Back presses and outside touches cannot close the dialog, so the confirm button is
            // the only way out.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The window exists only after show(), which is why sizing happens here. On a
            // 1080x2400 display the dialog becomes 928x1872, since 1080*0.86 truncates to 928 and
            // 2400*0.78 gives 1872.
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets the rounded drawable set on the layout show
                // its corners.
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.86F),
                        (int) (getResources().getDisplayMetrics().heightPixels * 0.78F));
            }
            // Keeping the reference stops showTutorialDialog from opening a second copy and lets
            // onDestroy dismiss it.
            this.consentDialog = dialog;
        }
    }

    /**
     * Consent screen shown until the policy marker is stored. MenuAction ids 15 and 16 open the
     * full texts, 17 accepts, and 18 declines and exits.
     */
    public final void showConsentPage() {
        this.onHomeScreen = false;
        ViewGroup group = ViewBuilder.buildScreen(this, "远程桌面LINK", "首次使用说明", R.drawable.ic_rdp_watch);
        group.addView(ViewBuilder.makeHeader(this, "远程连接"));
        group.addView(ViewBuilder.createTextWithDefaults(this, "当前默认仅开放公网 RDP 远程桌面；安卓手机与用户电脑远控暂未开放。首次使用请阅读完整隐私政策和用户协议。", 0.0F, 0, 28));
        group.addView(ViewBuilder.makeHeader(this, "账号与云控"));
        group.addView(ViewBuilder.createTextWithDefaults(this, "同意后自动恢复本人登录状态，校验版本与发布签名；如其他系列应用已登录，将展示一键授权入口。仅本应用允许同账号最多五台本人设备同时登录。", 0.0F, 0, 28));
        group.addView(ViewBuilder.makeHeader(this, "录屏与远程操作"));
        group.addView(ViewBuilder.createTextWithDefaults(this, "录屏和无障碍仅在你主动启用被控功能时申请。激活后持续等待同账号控制端，不逐次确认；可随时通过应用或通知停止。视频与操作使用加密传输。", 0.0F, 0, 28));
        group.addView(ViewBuilder.makeButton(this, "阅读完整隐私政策", false, new MenuAction(this, 15)));
        group.addView(ViewBuilder.makeButton(this, "阅读完整用户协议", false, new MenuAction(this, 16)));
        group.addView(ViewBuilder.makeButton(this, "同意并继续", true, new MenuAction(this, 17)));
        group.addView(ViewBuilder.makeButton(this, "不同意并退出", false, new MenuAction(this, 18)));
    }

    /**
     * Redirects to the consent page when the policy marker is missing. Otherwise it either reuses
     * the cached home view or builds a new one, then updates the account row.
     */
    public final void showHomePage() {
        SharedPreferences preferences = this.getSharedPreferences("store_consent", 0);
        String empty = "";
        if (!"2026-10-06".equals(preferences.getString("policy", ""))) {
            this.showConsentPage();
            return;
        }
        this.onHomeScreen = true;
        String accountId = null;
        AuthSession session = ((ApiClient) auth.passwordStore).getSession();
        // Reuse the cached home view while the signed-in account is unchanged.
        if (this.homeView != null) {
            String current;
            if (session != null) {
                current = session.user.username;
            } else {
                current = null;
            }
            // Both sides are normalised to an empty string when signed out. If lastAccount is ""
            // and there is no session, current is null, becomes "", matches, and the cached view
            // is shown.
            if (Objects.equals(this.lastAccount, current == null ? "" : current)) {
                setContentView(this.homeView);
                this.refreshAccountRow();
                return;
            }
        }
        if (session != null) {
            accountId = session.user.username;
        }
        // Records which account this new view belongs to, so the next call can decide whether to
        // reuse it.
        this.lastAccount = accountId != null ? accountId : empty;
        ViewGroup group = ViewBuilder.buildScreenWithDefaults(this, "远程桌面LINK", "林间鹿 · QQ群 123456789", 8);
        group.addView(ViewBuilder.makeHeader(this, "远程控制"));
        group.addView(ViewBuilder.makeListItem(this, R.drawable.ic_remote_desktop, "我是控制端",
                "公网 RDP · 安卓手机 · 用户电脑", new MenuAction(this, 19)));
        group.addView(ViewBuilder.makeListItem(this, R.drawable.ic_remote_host, "我是被控端",
                "安卓手机屏幕共享", new MenuAction(this, 20)));
        group.addView(ViewBuilder.makeHeader(this, "账号"));
        LinearLayout row = ViewBuilder.makeListItem(this, R.drawable.ic_account_sync, "统一账号",
                "启动自动登录 · 一键授权", new MenuAction(this, 0));
        group.addView(row);
        this.accountRow = row;
        group.addView(ViewBuilder.makeHeader(this, "帮助"));
        group.addView(ViewBuilder.makeListItem(this, R.drawable.ic_document, "完整使用教程",
                "Windows / 安卓 · 手势与权限", new MenuAction(this, 1)));
        group.addView(ViewBuilder.makeListItem(this, R.drawable.ic_phone_connection, "云手机 / 云电脑",
                "加入交流群 · 联系群主购买", new MenuAction(this, 2)));
        group.addView(ViewBuilder.makeHeader(this, "设置"));
        group.addView(ViewBuilder.makeListItem(this, R.drawable.ic_settings, "检查新版本",
                "版本 2.0.0 · 验证后更新", new MenuAction(this, 3)));
        group.addView(ViewBuilder.makeListItem(this, R.drawable.ic_agreement, "隐私政策",
                "数据使用与权限说明", new MenuAction(this, 4)));
        group.addView(ViewBuilder.makeListItem(this, R.drawable.ic_agreement, "用户协议",
                "本人设备授权与服务规则", new MenuAction(this, 5)));
        group.addView(ViewBuilder.makeListItem(this, R.drawable.ic_document, "开源许可",
                "FreeRDP · WebRTC · AndroidX", new MenuAction(this, 6)));
        // Takes the first child of the activity's content frame, which relies on
        // buildScreenWithDefaults having installed its screen as the content view.
        this.homeView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        this.refreshAccountRow();
    }

    /**
     * Without a session, profile or display name, the label shows the default text. The note shows
     * accountNote when it is non-blank, otherwise one of two fixed texts depending on whether a
     * session exists.
     */
    public final void refreshAccountRow() {
        AuthSession session = ((ApiClient) auth.passwordStore).getSession();
        View row = this.accountRow;
        if (row != null) {
            TextView label = (TextView) row.findViewWithTag("label");
            if (label != null) {
                UserProfile profile;
                String name;
                if (session == null || (profile = session.user) == null || (name = profile.displayName) == null) {
                    name = "统一账号 · 一键授权";
                }
                label.setText(name);
            }
        }
        View noteRow = this.accountRow;
        if (noteRow != null) {
            TextView note = (TextView) noteRow.findViewWithTag("note");
            if (note != null) {
                String text = this.accountNote;
                note.setText(StringsKt.isBlank(text)
                        ? session == null ? "启动自动登录 · 一键授权" : "正在恢复登录状态…"
                        : text);
            }
        }
    }

    public final void ensureSignedIn(Function0 callback) {
        // Runs only while resumed, once per activity (signInStarted), and after the policy has
        // been accepted; calls that fail any guard silently drop the callback.
        if (this.resumed && !this.signInStarted
                && "2026-10-06".equals(this.getSharedPreferences("store_consent", 0).getString("policy", ""))) {
            this.signInStarted = true;
            // With no session, the updater is hidden and a RemoteTask of kind 1 is posted with a
            // MainCallback. The callback is handed on only in the signed-in branch below, as an
            // ActivityTask with a kind 2 RemoteTask.
            if (((ApiClient) auth.passwordStore).getSession() == null) {
                UpdateHelper.consentCheckedAt = 0L;
                updater.setVisible(false);
                SessionRepository repository = this.auth;
                repository.postTask(new MainCallback(this, 0), new RemoteTask(repository, 1));
                return;
            }
            SessionRepository repository = this.auth;
            repository.postTask(new ActivityTask(this, callback, 0), new RemoteTask(repository, 2));
        }
    }

    @Override
    public final void onBackPressed() {
        // On any page other than home, back returns to the home page, or to the consent page if
        // the policy is still unaccepted; only from home does the system back action run.
        if (!this.onHomeScreen) {
            if ("2026-10-06".equals(this.getSharedPreferences("store_consent", 0).getString("policy", ""))) {
                this.showHomePage();
            } else {
                this.showConsentPage();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The session repository and updater must exist before the first page is built, because
     * showHomePage reads auth.passwordStore.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.auth = new SessionRepository(this);
        this.updater = new UpdateChecker(this);
        // The first page depends only on the stored policy marker.
        if ("2026-10-06".equals(this.getSharedPreferences("store_consent", 0).getString("policy", ""))) {
            this.showHomePage();
        } else {
            this.showConsentPage();
        }
    }

    @Override
    public final void onDestroy() {
        // Dismissing the tutorial dialog first keeps it from outliving its activity window.
        Dialog dialog = this.consentDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        // A null token removes every pending callback and message, refreshTask included.
        this.handler.removeCallbacksAndMessages(null);
        this.auth.shutdown();
        UpdateChecker checker = this.updater;
        // The updater is marked inactive before its handler is cleared and its executor is
        // stopped; shutdownNow also interrupts running update work.
        checker.active = false;
        checker.handler.removeCallbacksAndMessages(null);
        checker.executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Clearing resumed stops ensureSignedIn and maybeStartLogin from acting while in the
        // background, and removing refreshTask halts polling.
        this.resumed = false;
        this.handler.removeCallbacks(this.refreshTask);
        this.updater.active = false;
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
        UpdateChecker checker = this.updater;
        checker.active = true;
        // The updater is reactivated but kept hidden; checkAppAvailable and ensureSignedIn also
        // hide it.
        checker.setVisible(false);
        Handler mainHandler = this.handler;
        PollingTask task = this.refreshTask;
        // Removing any pending run before calling run() keeps a second polling chain from starting
        // on repeated resumes.
        mainHandler.removeCallbacks(task);
        if ("2026-10-06".equals(this.getSharedPreferences("store_consent", 0).getString("policy", ""))) {
            // Rebuilding the home page on resume picks up an account change made in another screen
            // such as AuthActivity; the cache check in showHomePage keeps this cheap when nothing
            // changed.
            if (this.onHomeScreen) {
                this.showHomePage();
            }
            this.showTutorialDialog();
            // Polling starts at once, and only after consent, so nothing polls while the consent
            // page is shown.
            task.run();
        }
    }
}
