/*
 * Runs full RDP sessions in RdpActivity under Robolectric and reads each frame back pixel by pixel
 * from session.frameBitmap. Each test signs in, fills the connection form, answers the certificate
 * dialog held in connectionPanel, and waits until frameCounter shows that a frame has been drawn.
 * Taps, the input connection, hardware keys and the keyboard dialog are checked by waiting for
 * pixels to change colour. The floating button, the ways a session ends and the argument builder
 * are checked through hintView, state, toasts and stored preferences. Background work is awaited
 * with AppHarness.waitFor, and the main looper is idled before dialogs are read.
 */
package com.cyvevel.rdpwatch;

import static com.cyvevel.rdpwatch.AppHarness.click;
import static com.cyvevel.rdpwatch.AppHarness.texts;
import static com.cyvevel.rdpwatch.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.keyboard.ConnectionFormView;
import app.keyboard.KeyboardDialog;
import app.menu.ConnectionState;
import app.model.ConnectionProfile;
import app.model.ConnectionProtocol;
import app.model.RenderMode;
import app.model.ShortcutCatalog;
import app.session.RdpSession;
import app.session.ShortcutSendResult;

/** Jobs 15–19 against the native stand-in: connect, input, floating button, keyboard, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class RdpSessionTest {
    /**
     * ARGB colours the tests compare pixels against: DESKTOP for open desktop, MARK where a tap or
     * shortcut leaves its mark, and WINDOW for the text area before anything is typed.
     */
    private static final int DESKTOP = 0xFF1D5C8A;
    private static final int MARK = 0xFFE81123;
    private static final int WINDOW = 0xFFF0F0F0;
    private AppHarness app;
    /**
     * Kept so a test can drive the activity through pause, stop, start and resume.
     */
    private ActivityController<RdpActivity> controller;
    private RdpActivity rdp;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.agreeToPolicy(true);
        app.signIn("windowsowner");
        controller = Robolectric.buildActivity(RdpActivity.class).setup();
        rdp = controller.get();
    }

    @After
    public void tearDown() {
        app.server.stop();
    }

    /**
     * Waits until the activity's connection panel, which carries the certificate prompt, is
     * showing and then returns it.
     */
    private Dialog certificate() throws Exception {
        waitFor(() -> rdp.connectionPanel != null && rdp.connectionPanel.isShowing());
        return rdp.connectionPanel;
    }

    /**
     * Sets only host, port, password and the save-password box on the form currently shown, then
     * presses 连接.
     */
    private void fillAndConnect(String host, boolean remember) {
        ConnectionFormView form = (ConnectionFormView) ((ViewGroup) rdp.findViewById(android.R.id.content)).getChildAt(0);
        form.hostInput.setText(host);
        form.portInput.setText("3389");
        form.passwordInput.setText("pw");
        form.savePasswordBox.setChecked(remember);
        click(rdp, "连接");
    }

    /** Connects and answers the certificate prompt with "接受并保存". */
    private void connect(String host) throws Exception {
        fillAndConnect(host, false);
        click(certificate().getWindow().getDecorView(), "接受并保存");
        // A session object alone is not enough; frameCounter above zero shows that a frame has
        // reached frameBitmap.
        waitFor(() -> rdp.session != null && rdp.frameCounter.get() > 0);
    }

    /**
     * waitFor is called with a condition that is already true, only for its side effects before
     * the pixel is read.
     */
    private int pixel(int x, int y) throws Exception {
        waitFor(() -> true);
        return rdp.session.frameBitmap.getPixel(x, y);
    }

    @Test
    public void connectingAsksAboutTheCertificateAndShowsTheDesktop() throws Exception {
        fillAndConnect("desktop.example", false);
        Dialog prompt = certificate();
        List<String> asked = texts(prompt.getWindow().getDecorView());
        assertTrue(asked.containsAll(List.of("确认远程证书", "拒绝", "仅本次", "接受并保存")));
        click(prompt.getWindow().getDecorView(), "仅本次");
        waitFor(() -> rdp.session != null && rdp.frameCounter.get() > 0);
        // The hint line names the version and the chosen security mode, where AUTO reads as
        // NLA/TLS.
        assertEquals("FreeRDP 3.0-standin · 自动（NLA/TLS）", rdp.hintView.getText().toString());
        // Pixel 5,5 is plain desktop, and the frame has the profile's default width of 1280.
        assertEquals(DESKTOP, pixel(5, 5));
        assertEquals(1280, rdp.session.frameBitmap.getWidth());
        // "仅本次" kept nothing, so the next connection asks again; this time it is saved.
        rdp.onBackPressed();
        connect("desktop.example");
        rdp.onBackPressed();
        // With the certificate now saved, no prompt appears and frames arrive directly.
        fillAndConnect("desktop.example", false);
        waitFor(() -> rdp.frameCounter.get() > 0);
        rdp.onBackPressed();
        // The server now shows another certificate: both fingerprints are shown; refusing ends it.
        File knownHosts = new File(rdp.getFilesDir(), "freerdp/known_hosts3");
        // Replaces the known-hosts entry for this host and port with a different fingerprint, so
        // the next connection sees a changed certificate.
        Files.writeString(knownHosts.toPath(), "desktop.example 3389 00:11:22:33:44:55:66:77\n");
        fillAndConnect("desktop.example", false);
        Dialog changed = certificate();
        List<String> shown = texts(changed.getWindow().getDecorView());
        assertTrue(shown.contains("远程证书已更改"));
        assertTrue(shown.stream().anyMatch(t -> t.contains("旧指纹：00:11:22:33:44:55:66:77")));
        click(changed.getWindow().getDecorView(), "拒绝");
        // Refusing ends the attempt and returns the activity to the connection state.
        waitFor(() -> rdp.state == ConnectionState.CONNECTION);
        assertEquals("服务器证书未被接受，连接已取消", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a single-pointer event at the given view coordinates with meta state 0, dispatches it
     * and recycles it; using the same downTime ties the DOWN and the UP into one gesture.
     */
    private void touch(View view, int action, float x, float y, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tapsKeysAndTextReachTheDesktop() throws Exception {
        connect("input.example");
        // The view is laid out at 400x400 and the viewport is given the same size, so fitToView
        // scales the 1280-wide desktop by 400/1280.
        rdp.rdpView.layout(0, 0, 400, 400);
        rdp.rdpView.viewport.viewWidth = 400;
        rdp.rdpView.viewport.viewHeight = 400;
        rdp.rdpView.viewport.fitToView();
        long down = SystemClock.uptimeMillis();
        // At zoom 0.3125 the tap lands at 640.64, 360.64: inside remote pixel 640, 360, whose
        // 7-pixel mark starts at 637, 357.
        touch(rdp.rdpView, MotionEvent.ACTION_DOWN, 200.2F, 200.2F, down);
        touch(rdp.rdpView, MotionEvent.ACTION_UP, 200.2F, 200.2F, down);
        // Advancing the clock by 400 ms lets delayed tap handling run before the mark is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor(() -> rdp.session.frameBitmap.getPixel(637, 357) == MARK);
        // Typing through the input method and a hardware key both write into the window.
        int caretX = 1280 / 8 + 12;
        int caretY = 720 / 8 + 36;
        assertEquals(WINDOW, pixel(caretX + 2, caretY + 2));
        // The text goes through the view's input connection, as an input method would send it; the
        // second character's pixel is at caretX + 10.
        rdp.rdpView.onCreateInputConnection(new EditorInfo()).commitText("hi", 1);
        waitFor(() -> rdp.session.frameBitmap.getPixel(caretX + 10, caretY + 2) != WINDOW);
        // A hardware KEYCODE_A adds a third character, checked at caretX + 18.
        rdp.rdpView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        waitFor(() -> rdp.session.frameBitmap.getPixel(caretX + 18, caretY + 2) != WINDOW);
    }

    /**
     * Finds the floating menu button by its content description anywhere in the window.
     */
    private View floatingButton() {
        return find(rdp.getWindow().getDecorView(), "操作菜单");
    }

    /**
     * Unlike described in RdpScreensTest, this search ignores visibility and returns the first
     * depth-first match.
     */
    private static View find(View view, String description) {
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theFloatingButtonOpensTheMenuSwitchesTouchModeAndMoves() throws Exception {
        connect("menu.example");
        View button = floatingButton();
        // The menu opens as a dialog through the main looper, so the looper is idled before the
        // dialog is fetched.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(texts(menu.getWindow().getDecorView()).containsAll(List.of("触控：指针", "适合屏幕", "键盘", "组合键", "断开连接")));
        // Touch mode steps in order: the menu item moves pointer to drag, then a long press on the
        // button moves drag to scroll.
        click(menu.getWindow().getDecorView(), "触控：指针");
        assertEquals("触控：拖动", rdp.hintView.getText().toString());
        button.performLongClick();
        assertEquals("触控：滚动", rdp.hintView.getText().toString());
        // The new mode is stored under its enum name.
        assertEquals("SCROLL", app.context.getSharedPreferences("rdp_watch_preferences", 0).getString("touch_mode", ""));
        ViewGroup parent = (ViewGroup) button.getParent();
        // Explicit bounds give the drag room: a 40x40 button in the top-left corner of a 400x400
        // parent.
        parent.layout(0, 0, 400, 400);
        button.layout(0, 0, 40, 40);
        long down = SystemClock.uptimeMillis();
        // setLocation pins the press at 20,20 in the button's own coordinates.
        MotionEvent press = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0);
        press.setLocation(20, 20);
        button.dispatchTouchEvent(press);
        // Five moves of 30 pixels each carry the pointer from 20,20 to 170,170 before the release.
        for (int step = 1; step <= 5; step++) {
            MotionEvent move = MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, 20 + step * 30, 20 + step * 30, 0);
            button.dispatchTouchEvent(move);
        }
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 170, 170, 0));
        // floatingActionX is NaN while the position is unset; after the 150-pixel drag it must be
        // a number above 0.2.
        assertFalse(Float.isNaN(rdp.floatingActionX));
        assertTrue(rdp.floatingActionX > 0.2F);
    }

    @Test
    public void theKeyboardTypesKeepsItsDraftAndSendsShortcuts() throws Exception {
        connect("keys.example");
        floatingButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "键盘");
        KeyboardDialog keyboard = (KeyboardDialog) ShadowDialog.getLatestDialog();
        // Text is left in the field and the dialog is dismissed without sending, so the draft has
        // to survive on its own.
        keyboard.inputField.setText("draft");
        keyboard.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Reopening through openKeyboard builds a new KeyboardDialog that must show the draft.
        rdp.openKeyboard();
        KeyboardDialog reopened = (KeyboardDialog) ShadowDialog.getLatestDialog();
        assertEquals("draft", reopened.inputField.getText().toString());
        // The draft must not appear as readable text in the secure draft preferences.
        assertFalse(app.context.getSharedPreferences("rdp_watch_secure_keyboard_draft", 0).getAll().toString().contains("draft"));
        int caretX = 1280 / 8 + 12;
        int caretY = 720 / 8 + 36;
        // Sending types the draft at the caret and then clears the field.
        click(reopened.getWindow().getDecorView(), "发送");
        waitFor(() -> rdp.session.frameBitmap.getPixel(caretX + 2, caretY + 2) != WINDOW);
        assertEquals("", reopened.inputField.getText().toString());
        // The combination button sends the keys, which leaves a MARK pixel at 600,2 and confirms
        // it in a toast.
        click(reopened.getWindow().getDecorView(), "Ctrl + Alt + Delete");
        waitFor(() -> rdp.session.frameBitmap.getPixel(600, 2) == MARK);
        assertEquals("Ctrl + Alt + Delete 已发送", ShadowToast.getTextOfLatestToast());
        reopened.dismiss();
        // showShortcuts lists ShortcutCatalog.SHORTCUTS; clicking item 0 sends the first entry and
        // reports it in the hint line.
        rdp.showShortcuts();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(0);
        String first = ((app.model.ShortcutDefinition) ShortcutCatalog.SHORTCUTS.get(0)).label;
        assertEquals(first + " 已发送", rdp.hintView.getText().toString());
    }

    @Test
    public void sessionsEndFromTheMenuTheRemoteSideTheBackgroundAndTheGate() throws Exception {
        connect("end.example");
        floatingButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "断开连接");
        assertEquals(ConnectionState.CONNECTION, rdp.state);
        // Typing "logoff" makes the remote side end the session (the certificate is known now).
        fillAndConnect("end.example", false);
        waitFor(() -> rdp.session != null && rdp.frameCounter.get() > 0);
        // The trailing \r ends the typed line as Enter does.
        rdp.session.typeText("logoff\r");
        waitFor(() -> rdp.state == ConnectionState.CONNECTION);
        // Leaving the app releases the connection; back in it, the form is filled for one tap.
        fillAndConnect("end.example", true);
        waitFor(() -> rdp.frameCounter.get() > 0);
        // Pausing and stopping the activity releases the connection and clears session.
        controller.pause().stop();
        assertNull(rdp.session);
        controller.start().resume();
        assertEquals("已在后台释放连接，可使用已保存的配置重连", ShadowToast.getTextOfLatestToast());
        ConnectionFormView form = (ConnectionFormView) ((ViewGroup) rdp.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("end.example", form.hostInput.getText().toString());
        assertEquals("pw", form.passwordInput.getText().toString());
        // The 15-second heartbeat closes a live session once the server turns public RDP off.
        click(rdp, "连接");
        waitFor(() -> rdp.frameCounter.get() > 0);
        // The feature switch carries the message the gate dialog then shows.
        app.server.setFeature("public_rdp", false, "公网 RDP 维护中");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> rdp.state == ConnectionState.CONNECTION && ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("公网 RDP 维护中", shadowOf(gate).getMessage().toString());
        // Confirming the gate dialog finishes the activity.
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rdp.isFinishing());
    }

    @Test
    public void argumentsFollowTheProfileAndNothingIsSentWithoutAConnection() {
        // A TLS profile with a domain, a password and REMOTEFX, used only to build arguments.
        ConnectionProfile tls = new ConnectionProfile("h", 3390, "u", "CORP", "x".toCharArray(), ConnectionProtocol.TLS,
                RenderMode.REMOTEFX, 1024, 768);
        List args = new RdpSession(rdp, tls, rdp).buildArguments();
        // A profile written out, as a log or crash report does, keeps its password out.
        assertFalse(tls.toString().contains("[x]"));
        // The first six arguments come in a fixed order: program name, software GDI, host, port,
        // user and size; the rest are checked only as a set.
        assertEquals(List.of("RdpWatch", "/gdi:sw", "/v:h", "/port:3390", "/u:u", "/size:1024x768"), args.subList(0, 6));
        assertTrue(args.containsAll(List.of("/sec:rdp:off", "/d:CORP", "/p:x", "/sec:tls", "-gfx", "/rfx")));
        // A domain of a single space counts as no domain, and an empty password adds no /p:
        // argument.
        ConnectionProfile auto = new ConnectionProfile("h", 3389, "u", " ", new char[0], ConnectionProtocol.AUTO,
                RenderMode.H264, 1024, 768);
        List plain = new RdpSession(rdp, auto, rdp).buildArguments();
        // Without native H.264 the AVC mode asks for plain GFX; no domain, password or security flag.
        assertEquals("/gfx", plain.get(plain.size() - 1));
        assertFalse(plain.stream().anyMatch(a -> ((String) a).startsWith("/d:") || ((String) a).startsWith("/p:") || "/sec:nla".equals(a)));
        // A session that never connected: a shortcut reports NOT_CONNECTED, acquireHandle(null)
        // yields null, and releaseHandle must still be callable.
        RdpSession idle = new RdpSession(rdp, auto, rdp);
        assertEquals(ShortcutSendResult.NOT_CONNECTED, idle.sendShortcut((app.model.ShortcutDefinition) ShortcutCatalog.SHORTCUTS.get(0)));
        assertNull(idle.acquireHandle(null));
        idle.releaseHandle();
    }
}
