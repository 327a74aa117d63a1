/*
 * Shows a full-screen consent page that lets another listed app sign in with the account already
 * signed in here. onCreate first checks a stored policy preference. It then reads the target app
 * id, display name and ticket from the launching intent, and returns RESULT_CANCELED with
 * link_unavailable when the app is not listed, the ticket is short or no session exists. Otherwise
 * it builds the whole view tree in code with the factory methods below, all sized through toDp,
 * and wires the confirm button to an ActionTask that carries the app id and ticket. The
 * SessionRepository created in onCreate is shut down in onDestroy.
 */
package com.cyvevel.rdpwatch.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import app.net.ApiClient;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

import app.auth.ui.AccountLinkDismissAction;
import app.auth.ui.AuthSession;
import app.auth.ui.SessionRepository;

import app.menu.ActionClickListener;
import app.menu.ActionTask;
import app.menu.WindowInsetsHelper;
import kotlin.text.StringsKt;

public final class AccountLinkActivity extends Activity {

    /**
     * Palette shared by every view built below; all values are opaque and built with Color.rgb.
     */
    public static final int DARK_GRAY = Color.rgb(0x1c, 0x1c, 0x1e);

    public static final int WHITE = Color.rgb(0xff, 0xff, 0xff);

    public static final int LIGHT_GRAY = Color.rgb(0xb8, 0xb8, 0xbe);

    public static final int MID_GRAY = Color.rgb(0x69, 0x69, 0x70);

    public static final int BLUE = Color.rgb(0x4d, 0xb5, 0xff);

    public static final int GREEN = Color.rgb(0x00, 0xc7, 0x77);

    public static final int RED = Color.rgb(0xff, 0x84, 0x94);

    /**
     * Exact-match allowlist for the target_app_id extra; any other value, including the empty
     * string a missing extra becomes, ends the activity with link_unavailable.
     */
    public static final java.util.Set<String> ALLOWED_APP_IDS = SetsKt.setOf(new String[]{
            "com.cyvevel.oww.aichat",
            "com.cyvevel.browser",
            "com.cyvevel.rdpwatch",
            "com.cyvevel.autodpi",
            "com.cyvevel.control"
    });

    /**
     * Kept in fields, unlike the other views, so code outside onCreate can reach the confirm
     * button and the error message after the layout is built.
     */
    public TextView primaryButton;

    public TextView errorView;

    /**
     * Created per activity instance; its passwordStore supplies the current session that both the
     * validation and the account display read.
     */
    public SessionRepository repository;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page shows only when the stored policy value matches the expected one exactly; a
        // missing key reads as the empty string and also finishes, without setting any result.
        SharedPreferences prefs = getSharedPreferences("store_consent", MODE_PRIVATE);
        if (!"2026-10-06".equals(prefs.getString("policy", ""))) {
            finish();
            return;
        }
        repository = new SessionRepository(this);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        // API 30 and later hide the bars through WindowInsetsController; older releases use the
        // deprecated immersive-sticky flags on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsHelper.disableFitSystemWindows(getWindow());
            WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                WindowInsetsHelper.setSwipeRevealBars(controller);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
        // Missing extras become empty strings so the checks below reject them instead of throwing.
        String targetAppId = getIntent().getStringExtra("target_app_id");
        if (targetAppId == null) {
            targetAppId = "";
        }
        String displayName = getIntent().getStringExtra("target_display_name");
        // Trimmed, then capped at 24 characters because the name is placed into messages; for
        // example "  Notes  " becomes "Notes", and a blank or missing name falls back to a fixed
        // label.
        String safeDisplayName = StringsKt.take(StringsKt.trim(displayName == null ? "" : displayName).toString(), 24);
        if (StringsKt.isBlank(safeDisplayName)) {
            safeDisplayName = "\u53e6\u4e00\u4e2a\u5e94\u7528";
        }
        String ticket = getIntent().getStringExtra("ticket");
        if (ticket == null) {
            ticket = "";
        }
        // Any one of three failures ends here: the app id is not listed, the ticket is shorter
        // than 43 characters, or no session is stored.
        if (!ALLOWED_APP_IDS.contains(targetAppId) || ticket.length() < 0x2b
                || ((ApiClient) repository.passwordStore).getSession() == null) {
            // The extra lets the caller tell this refusal apart from a plain back press, which
            // also yields RESULT_CANCELED.
            Intent result = new Intent();
            result.putExtra("link_unavailable", true);
            setResult(Activity.RESULT_CANCELED, result);
            finish();
            return;
        }
        // Fetched again after the null check above; its username feeds the avatar letter and the
        // account line.
        AuthSession session = ((ApiClient) repository.passwordStore).getSession();
        String account = session.user.username;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = new TextView(this);
        title.setText("\u7edf\u4e00\u8d26\u53f7\u4e00\u952e\u767b\u5f55");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19.0f);
        title.setTextColor(WHITE);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        // -2 is WRAP_CONTENT for the width; every makeLayoutParams call here passes 2 as defaults,
        // so the given top margin is always kept.
        root.addView(title, makeLayoutParams(this, -2, 4, 2, 2));
        TextView subtitle = createDescriptionView("\u8fdc\u7a0b\u684c\u9762LINK \u00b7 ACME");
        subtitle.setGravity(Gravity.CENTER);
        root.addView(subtitle, makeLayoutParams(this, -2, 0, 8, 6));
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(toDp(12), toDp(8), toDp(12), toDp(8));
        panel.setBackground(createRoundedBackground(DARK_GRAY, 18.0f));
        // -1 (MATCH_PARENT) makes the panel span the full column width.
        panel.setLayoutParams(makeLayoutParams(this, -1, 5, 7, 2));
        String firstCharacter = StringsKt.take(account, 1);
        // An empty username leaves take() with an empty string, so the avatar shows "S" instead.
        if (StringsKt.isBlank(firstCharacter)) {
            firstCharacter = "S";
        }
        TextView avatar = new TextView(this);
        avatar.setText(firstCharacter);
        avatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19.0f);
        avatar.setTextColor(BLUE);
        avatar.setGravity(Gravity.CENTER);
        avatar.setTypeface(avatar.getTypeface(), Typeface.BOLD);
        panel.addView(avatar);
        TextView accountName = new TextView(this);
        accountName.setText("\u4f7f\u7528\u5f53\u524d\u8d26\u53f7");
        accountName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        accountName.setTextColor(WHITE);
        accountName.setGravity(Gravity.CENTER);
        accountName.setTypeface(accountName.getTypeface(), Typeface.BOLD);
        accountName.setPadding(0, toDp(4), 0, toDp(2));
        panel.addView(accountName);
        // Capped at 32 characters so the account line stays bounded however long the username is.
        String safeAccount = StringsKt.take(account, 32);
        panel.addView(createDescriptionView("\u8d26\u53f7\uff1a" + safeAccount));
        panel.addView(createDescriptionView("\u4ec5\u6388\u4e88 " + safeDisplayName + " \u81ea\u5df1\u7684\u767b\u5f55\u4f1a\u8bdd\uff0c\u4e0d\u4f1a\u5171\u4eab\u5bc6\u7801\u6216\u957f\u671f\u4ee4\u724c\u3002"));
        root.addView(panel);
        root.addView(createTintedMessage(safeDisplayName + " \u8bf7\u6c42\u4f7f\u7528\u5f53\u524d\u8d26\u53f7\u767b\u5f55\uff0c\u8bf7\u786e\u8ba4\u540e\u7ee7\u7eed\u3002", BLUE));
        errorView = createTintedMessage("", RED);
        // Hidden until something puts text in it; GONE also removes its space from the column.
        errorView.setVisibility(View.GONE);
        root.addView(errorView);
        // The confirm action gets the already-validated app id and ticket; the two secondary
        // buttons share AccountLinkDismissAction with different int arguments.
        primaryButton = createButton("\u4e00\u952e\u767b\u5f55", true, new ActionTask(this, targetAppId, ticket, 1));
        root.addView(primaryButton);
        root.addView(createButton("\u767b\u5f55\u5176\u4ed6\u8d26\u53f7", false, new AccountLinkDismissAction(this, 0)));
        root.addView(createButton("\u2039  \u8fd4\u56de", false, new AccountLinkDismissAction(this, 1)));
        FrameLayout content = new FrameLayout(this);
        content.setBackgroundColor(Color.BLACK);
        // Measured in raw pixels, so it is added to the dp-converted padding unchanged.
        int halfScreen = getResources().getDisplayMetrics().heightPixels / 2;
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setVerticalScrollBarEnabled(false);
        // Extra bottom padding of half the screen height lets the last buttons scroll up.
        scrollView.setPadding(toDp(12), toDp(28), toDp(12), toDp(24) + halfScreen);
        // Lets children draw into the padding area, so rows scrolled into the top or bottom
        // padding stay visible instead of being cut off.
        scrollView.setClipToPadding(false);
        scrollView.addView(root, new ViewGroup.LayoutParams(-1, -2));
        content.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
        TextClock clock = new TextClock(this);
        // Both formats are set to HH:mm, so the clock shows 24-hour time whatever the system
        // setting.
        clock.setFormat12Hour("HH:mm");
        clock.setFormat24Hour("HH:mm");
        clock.setGravity(Gravity.CENTER);
        clock.setIncludeFontPadding(false);
        clock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        clock.setTextColor(WHITE);
        clock.setBackgroundColor(Color.BLACK);
        // The 25dp clock strip is drawn over the top of the ScrollView; the scroll view's 28dp top
        // padding keeps the title below it at rest.
        content.addView(clock, new FrameLayout.LayoutParams(-1, toDp(25), Gravity.TOP));
        setContentView(content);
    }

    public final TextView createTintedMessage(String text, int color) {
        TextView view = createDescriptionView(text);
        view.setTextColor(color);
        // Same hue at alpha 62 of 255, about 24% opacity, so the message text keeps its full color
        // over a faint fill.
        view.setBackground(createRoundedBackground(Color.argb(62, Color.red(color), Color.green(color), Color.blue(color)), 12.0f));
        view.setPadding(toDp(10), toDp(7), toDp(10), toDp(7));
        view.setLayoutParams(makeLayoutParams(this, -1, 6, 6, 2));
        return view;
    }

    /**
     * Builds a full-width pill 43dp high; primary buttons are green with black text, others dark
     * gray with white text.
     */
    public final TextView createButton(String label, boolean primary, Function0 action) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(primary ? Color.BLACK : WHITE);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        int base = primary ? GREEN : DARK_GRAY;
        // For the primary button the ripple color equals the fill, so its press feedback blends
        // in; secondary buttons ripple in mid gray.
        int pressed = primary ? GREEN : MID_GRAY;
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(pressed),
                createRoundedBackground(base, 22.0f),
                null
        );
        button.setBackground(ripple);
        // Leading symbols (such as the back arrow) are left out of the spoken description.
        String contentDescription = label.replaceAll("^[^A-Za-z0-9\\u4e00-\\u9fff]+\\s*", "");
        button.setContentDescription(contentDescription);
        button.setOnClickListener(new ActionClickListener(action, 2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, toDp(43));
        params.topMargin = toDp(3);
        params.bottomMargin = toDp(3);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Builds wrap-height layout params; bit 4 of {@code defaults} drops the top margin to zero.
     */
    public static LinearLayout.LayoutParams makeLayoutParams(AccountLinkActivity activity, int width, int topDp, int bottomDp, int defaults) {
        // Only the value-4 bit is tested: defaults 2 keeps topDp, while 6 would zero it and still
        // keep bottomDp.
        int topMargin = (defaults & 4) != 0 ? 0 : topDp;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, -2);
        // Margins go through the activity's toDp, so callers pass dp values.
        params.topMargin = activity.toDp(topMargin);
        params.bottomMargin = activity.toDp(bottomDp);
        return params;
    }

    public final TextView createDescriptionView(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        view.setTextColor(LIGHT_GRAY);
        view.setGravity(Gravity.START);
        // Adds a fixed 1dp, converted to pixels, to each line's spacing with multiplier 1, so
        // lines keep their normal height plus that gap.
        view.setLineSpacing(toDp(1), 1.0f);
        view.setPadding(toDp(4), toDp(3), toDp(4), toDp(3));
        return view;
    }

    public final GradientDrawable createRoundedBackground(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radius is converted from dp and rounded the same way as toDp; 18dp at density 2.0
        // gives 36 pixels.
        drawable.setCornerRadius((int) (radius * getResources().getDisplayMetrics().density + 0.5f));
        return drawable;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 12dp at density 2.75 is 33.0 +
     * 0.5, giving 33; 43dp is 118.25 + 0.5, giving 118.
     */
    public final int toDp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    @Override
    public final void onDestroy() {
        // onDestroy still runs when onCreate finished at the policy check, which returns before
        // repository is assigned, so the field can be null here.
        if (repository != null) {
            repository.shutdown();
        }
        super.onDestroy();
    }
}
