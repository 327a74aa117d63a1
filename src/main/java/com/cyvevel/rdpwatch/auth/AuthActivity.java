package com.cyvevel.rdpwatch.auth;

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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.auth.ui.ApiException;
import app.auth.ui.AuthScreen;
import app.auth.ui.AuthScreenAction;
import app.auth.ui.SessionRepository;
import app.menu.ActivityTask;
import app.menu.BaseActivity;
import app.menu.DispatchTask;

/** The unified account screens: the account page, registration and QR sign-in. */
public final class AuthActivity extends BaseActivity {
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

    public static String errorMessage(Throwable error) {
        String message = error.getMessage();
        if (error instanceof ApiException && !TextUtils.isEmpty(message)) {
            return message;
        }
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
        this.handler.removeCallbacksAndMessages(null);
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
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(createTruncatedText("统一账号", 17.0F, textPrimary));
        if (message != null) {
            layout.addView(createTruncatedText(message, 11.5F, accentColor));
        }
        layout.addView(createActionButton("手机扫码登录", true, new AuthScreenAction(this, 10)));
        showScreen(layout, false);
    }

    /** The QR page: asks the server for a code; ActivityTask draws the page when it arrives. */
    public void showQrPage() {
        this.currentPage = AuthScreen.QR;
        this.qrCode = null;
        this.handler.removeCallbacksAndMessages(null);
        TextView status = createTruncatedText("正在获取二维码…", 12.0F, accentColor);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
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
        this.handler.removeCallbacksAndMessages(verifyToken);
        this.handler.postAtTime(() -> {
            if (this.resumed && ticket.equals(this.qrCode)) {
                this.repository.postTask(new ActivityTask(this, ticket, 5), new DispatchTask(this.repository, ticket, 5));
            }
        }, verifyToken, SystemClock.uptimeMillis() + Math.max(1, seconds) * 1000L);
    }

    public int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5F);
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
        button.setOnClickListener(v -> action.a());
        button.setLayoutParams(new LinearLayout.LayoutParams(-1, dpToPx(40)));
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
