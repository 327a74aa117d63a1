package com.cyvevel.rdpwatch.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.ListenerRunnable;

import app.auth.ui.AuthResultHandler;
import app.auth.ui.AuthScreen;
import app.auth.ui.AuthScreenAction;
import app.auth.ui.AuthSession;
import app.auth.ui.PasswordVisibilityListener;
import app.auth.ui.SessionRepository;
import app.menu.ActionTask;
import app.menu.ActivityTask;
import app.menu.BaseActivity;
import app.menu.DispatchTask;
import app.menu.ResultCallback;
import app.menu.ViewBuilder;
import app.net.ApiClient;

/**
 * The unified account screens: the account page (password sign-in, or the signed-in account and
 * sign-out), registration with an e-mail code, QR sign-in and one-click sign-in through another
 * app of the series.
 */
public final class AuthActivity extends BaseActivity {
    /** The other series apps answer this action with their AccountLinkActivity. */
    public static final String LINK_ACTION = "com.cyvevel.oww.action.ACCOUNT_LINK";
    private static final int LINK_REQUEST = 72;
    private static final Object qrToken = new Object();
    public static final int textPrimary = Color.rgb(0xf5, 0xf8, 0xfa);
    public static final int accentColor = Color.rgb(0x4d, 0xb5, 0xff);
    public static final int warningColor = Color.rgb(0xff, 0xc8, 0x57);
    public static final int errorColor = Color.rgb(0xff, 0x84, 0x94);
    public static final int successColor = Color.rgb(0x00, 0xc7, 0x77);
    /** Handler tokens of the pending one-click polls and of the resend countdown. */
    public static final Object verifyToken = new Object();
    public static final Object statusToken = new Object();

    public final Handler handler = new Handler(Looper.getMainLooper());
    public SessionRepository repository;
    public AuthScreen currentPage = AuthScreen.ACCOUNT;
    public String qrCode;
    public int qrExpirySeconds;
    public String linkTicket;
    public boolean resumed;
    public EditText usernameInput;
    public EditText passwordInput;
    public EditText emailInput;
    public EditText codeInput;
    public TextView messageView;
    public TextView sendCodeButton;

    public static String errorMessage(Throwable error) {
        String message = error.getMessage();
        return TextUtils.isEmpty(message) ? "操作失败，请稍后重试" : message;
    }

    /** Bit 4 of mask gives the top margin its default (0), bit 8 the bottom margin. */
    public static LinearLayout.LayoutParams paramsWithDefaults(AuthActivity activity, int width, int heightDp, int topDp, int bottomDp, int mask) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, activity.dpToPx(heightDp));
        params.topMargin = activity.dpToPx((mask & 4) != 0 ? 0 : topDp);
        params.bottomMargin = activity.dpToPx((mask & 8) != 0 ? 0 : bottomDp);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        return params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.repository = new SessionRepository(this);
        showAccountPage(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
        if (this.currentPage == AuthScreen.QR && this.qrCode != null) {
            startQrPolling(this.qrExpirySeconds);
        }
    }

    @Override
    public void onPause() {
        this.resumed = false;
        this.handler.removeCallbacksAndMessages(qrToken);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        this.handler.removeCallbacksAndMessages(null);
        this.repository.shutdown();
        super.onDestroy();
    }

    /** The account page; message, when given, is shown under the title. */
    public void showAccountPage(String message) {
        this.currentPage = AuthScreen.ACCOUNT;
        this.qrCode = null;
        this.handler.removeCallbacksAndMessages(qrToken);
        AuthSession session = ((ApiClient) this.repository.passwordStore).getSession();
        LinearLayout layout = column("统一账号");
        this.messageView = createTruncatedText(message == null ? "" : message, 11.5F, accentColor);
        this.messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
        layout.addView(this.messageView);
        if (session != null) {
            TextView name = createTruncatedText(session.user.displayName, 16.0F, textPrimary);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            layout.addView(name);
            layout.addView(createTruncatedText("账号：" + session.user.username, 12.0F, textPrimary));
            if (session.user.emailMasked != null) {
                layout.addView(createTruncatedText("邮箱：" + session.user.emailMasked, 12.0F, textPrimary));
            }
            layout.addView(createActionButton("退出登录", false, new AuthScreenAction(this, 3)));
        } else {
            this.usernameInput = field("账号", InputType.TYPE_CLASS_TEXT);
            layout.addView(this.usernameInput);
            this.passwordInput = field("密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            layout.addView(this.passwordInput);
            CheckBox reveal = new CheckBox(this);
            reveal.setText("显示密码");
            reveal.setTextColor(textPrimary);
            reveal.setOnCheckedChangeListener(new PasswordVisibilityListener(this, 0));
            layout.addView(reveal);
            layout.addView(createActionButton("登录", true, new AuthScreenAction(this, 1)));
            layout.addView(createActionButton("注册账号", false, new AuthScreenAction(this, 2)));
            layout.addView(createActionButton("手机扫码登录", false, new AuthScreenAction(this, 10)));
            if (linkApp() != null) {
                layout.addView(createActionButton("一键授权登录", false, new AuthScreenAction(this, 4)));
            }
        }
        showScreen(layout, false);
    }

    /** Registration: account, e-mail with its code, and password. */
    public void showRegisterPage() {
        this.currentPage = AuthScreen.REGISTER;
        LinearLayout layout = column("注册账号");
        this.usernameInput = field("账号（3–32 位字母、数字）", InputType.TYPE_CLASS_TEXT);
        layout.addView(this.usernameInput);
        this.emailInput = field("邮箱", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(this.emailInput);
        this.sendCodeButton = (TextView) createActionButton("发送验证码", false, new AuthScreenAction(this, 5));
        layout.addView(this.sendCodeButton);
        this.codeInput = field("验证码", InputType.TYPE_CLASS_NUMBER);
        layout.addView(this.codeInput);
        this.passwordInput = field("密码（至少 8 位）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(this.passwordInput);
        this.messageView = createTruncatedText("", 11.5F, accentColor);
        layout.addView(this.messageView);
        layout.addView(createActionButton("注册并登录", true, new AuthScreenAction(this, 6)));
        layout.addView(createActionButton("返回", false, new AuthScreenAction(this, 11)));
        showScreen(layout, false);
    }

    public void showMessage(String message, int color) {
        this.messageView.setText(message);
        this.messageView.setTextColor(color);
        this.messageView.setVisibility(View.VISIBLE);
    }

    public void signIn() {
        String username = this.usernameInput.getText().toString().trim();
        String password = this.passwordInput.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            showMessage("请输入账号和密码", errorColor);
            return;
        }
        showMessage("正在登录…", accentColor);
        this.repository.postTask(new AuthResultHandler(this, 1), new DispatchTask(this.repository, form("username", username, "password", password), 1));
    }

    public void sendEmailCode() {
        String email = this.emailInput.getText().toString().trim();
        if (email.isEmpty()) {
            showMessage("请输入邮箱", errorColor);
            return;
        }
        // Disabled until the answer; ResultCallback starts the resend countdown from there.
        this.sendCodeButton.setEnabled(false);
        this.sendCodeButton.setAlpha(0.55F);
        showMessage("正在发送验证码…", accentColor);
        this.repository.postTask(new ResultCallback(this, this.messageView, this.sendCodeButton, 1), new DispatchTask(this.repository, email, 3));
    }

    public void register() {
        String code = this.codeInput.getText().toString().trim();
        if (code.isEmpty()) {
            showMessage("请输入验证码", errorColor);
            return;
        }
        showMessage("正在注册…", accentColor);
        this.repository.postTask(new AuthResultHandler(this, 1), new DispatchTask(this.repository,
                form("username", this.usernameInput.getText().toString().trim(), "email", this.emailInput.getText().toString().trim(),
                        "password", this.passwordInput.getText().toString(), "code", code), 2));
    }

    /** Signs out on the server; the stored session is cleared whatever the answer. */
    public void signOut() {
        AuthSession session = ((ApiClient) this.repository.passwordStore).getSession();
        if (session == null) {
            showAccountPage(null);
            return;
        }
        ((ExecutorService) this.repository.draftStore).execute(new ListenerRunnable(this.repository, session, new AuthResultHandler(this, 0), 3));
    }

    /** The first other app of the series on this device that can approve a sign-in, or null. */
    public String linkApp() {
        for (Object id : AccountLinkActivity.ALLOWED_APP_IDS) {
            String packageName = (String) id;
            if (!packageName.equals(getPackageName())) {
                ResolveInfo found = getPackageManager().resolveActivity(new Intent(LINK_ACTION).setPackage(packageName), 0);
                if (found != null) {
                    return packageName;
                }
            }
        }
        return null;
    }

    public void startOneClick() {
        showMessage("正在请求一键授权…", accentColor);
        this.repository.postTask(new AuthResultHandler(this, 2), new DispatchTask(this.repository, null, 7));
    }

    /** Asks the other app to approve this ticket with its account. */
    public void openLinkApp(String ticket) {
        String packageName = linkApp();
        if (packageName == null) {
            showAccountPage("一键登录暂时不可用，请选择其他登录方式。");
            return;
        }
        this.linkTicket = ticket;
        startActivityForResult(new Intent(LINK_ACTION).setPackage(packageName).putExtra("target_app_id", getPackageName())
                .putExtra("target_display_name", "远程桌面LINK").putExtra("ticket", ticket), LINK_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != LINK_REQUEST || this.linkTicket == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            this.linkTicket = null;
            showAccountPage(data != null && data.getBooleanExtra("link_unavailable", false)
                    ? "对方应用暂时无法授权，请选择其他登录方式。" : "已取消一键授权");
            return;
        }
        showMessage("正在确认授权…", accentColor);
        // The poll reposts itself through the holder until the ticket is decided.
        Ref.ObjectRef poll = new Ref.ObjectRef();
        poll.element = new ActionTask(this, this.linkTicket, poll, 2);
        ((Function0) poll.element).invoke();
    }

    /** The QR page: asks the server for a code; ActivityTask draws the page when it arrives. */
    public void showQrPage() {
        this.currentPage = AuthScreen.QR;
        this.qrCode = null;
        this.handler.removeCallbacksAndMessages(qrToken);
        LinearLayout layout = column("手机扫描登录");
        TextView status = createTruncatedText("正在获取二维码…", 12.0F, accentColor);
        layout.addView(status);
        layout.addView(createActionButton("返回", false, new AuthScreenAction(this, 11)));
        showScreen(layout, true);
        this.repository.postTask(new ActivityTask(this, status, 6), new DispatchTask(this.repository, null, 6));
    }

    /** Asks about the QR ticket again after the given number of seconds (at least one). */
    public void startQrPolling(int seconds) {
        String ticket = this.qrCode;
        if (ticket == null) {
            return;
        }
        this.handler.removeCallbacksAndMessages(qrToken);
        this.handler.postAtTime(() -> {
            if (this.resumed && ticket.equals(this.qrCode)) {
                this.repository.postTask(new ActivityTask(this, ticket, 5), new DispatchTask(this.repository, ticket, 5));
            }
        }, qrToken, SystemClock.uptimeMillis() + Math.max(1, seconds) * 1000L);
    }

    private LinearLayout column(String title) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView heading = createTruncatedText(title, 17.0F, textPrimary);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(heading);
        return layout;
    }

    private EditText field(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setTextColor(textPrimary);
        field.setHintTextColor(Color.rgb(0x88, 0x8e, 0x96));
        return field;
    }

    private static JSONObject form(String... pairs) {
        JSONObject form = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                form.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return form;
    }

    public int dpToPx(int dp) {
        return ViewBuilder.dp(this, dp);
    }

    public Drawable createRoundedBackground(int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusDp * getResources().getDisplayMetrics().density);
        return drawable;
    }

    public TextView createTruncatedText(String text, float sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(3);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    public View createActionButton(String label, boolean primary, AuthScreenAction action) {
        TextView button = createTruncatedText(label, 13.0F, primary ? Color.BLACK : textPrimary);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(createRoundedBackground(primary ? successColor : Color.rgb(0x1c, 0x1c, 0x1e), 20.0F));
        button.setOnClickListener(v -> action.invoke());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dpToPx(40));
        params.topMargin = dpToPx(4);
        button.setLayoutParams(params);
        return button;
    }

    /** Puts content on the black, scrolling page; centered pages sit in the middle of the screen. */
    public void showScreen(View content, boolean centered) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setPadding(dpToPx(14), dpToPx(24), dpToPx(14), dpToPx(24));
        FrameLayout wrapper = new FrameLayout(this);
        wrapper.addView(content, new FrameLayout.LayoutParams(-1, -2, centered ? Gravity.CENTER : Gravity.TOP));
        scroll.addView(wrapper, new ViewGroup.LayoutParams(-1, -2));
        scroll.setBackgroundColor(Color.BLACK);
        setContentView(scroll);
    }
}
