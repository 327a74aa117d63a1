/*
 * Drives the RDP connection form and the settings screen of RdpActivity under Robolectric, after
 * AppHarness has agreed to the policy and signed in. Every test starts on the connection form.
 * Tests reach the current screen by casting the first child of the content frame and press buttons
 * by their text through AppHarness.click. Results are read back both from the views and from the
 * rdp_watch_preferences file. Shortcut editor dialogs are driven by walking their decor views for
 * spinners and edit texts, while stored-enum fallbacks and profile validation are checked directly
 * through SessionRepository and ConnectionProfile.
 */
package com.cyvevel.rdpwatch;

import static com.cyvevel.rdpwatch.AppHarness.click;
import static com.cyvevel.rdpwatch.AppHarness.texts;
import static com.cyvevel.rdpwatch.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.auth.ui.SessionRepository;
import app.keyboard.ConnectionFormView;
import app.keyboard.KeyCatalog;
import app.keyboard.KeyOption;
import app.keyboard.SettingsView;
import app.menu.ConnectionState;
import app.model.ConnectionProfile;
import app.model.ConnectionProtocol;
import app.model.RenderMode;
import app.model.TouchMode;
import secure.store.SecureKeyStore;

/** Jobs 13 and 14: the RDP connection form with its drafts and saved password, and the settings. */
@RunWith(RobolectricTestRunner.class)
public class RdpScreensTest {
    /**
     * Shared harness whose server is started per test and must be stopped in tearDown.
     */
    private AppHarness app;
    private RdpActivity rdp;

    /**
     * Policy consent and sign-in happen before the activity is built, which the tests rely on to
     * land straight on the connection form.
     */
    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.agreeToPolicy(true);
        app.signIn("rdpowner");
        rdp = Robolectric.buildActivity(RdpActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the harness server from setUp so no server outlives a test.
        app.server.stop();
    }

    /**
     * Returns whichever screen view the activity currently shows; the cast is unchecked, so a
     * wrong screen type only fails where the result is assigned to a typed variable.
     */
    private <T extends View> T screen() {
        return (T) ((ViewGroup) rdp.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; this is the plain preference file the tests inspect for
     * saved settings and for passwords that must not appear in it.
     */
    private SharedPreferences prefs() {
        return app.context.getSharedPreferences("rdp_watch_preferences", 0);
    }

    /**
     * Depth-first search for the first view whose content description equals the text and which is
     * shown. String.valueOf turns a missing description into "null", so such views never match,
     * and since isShown is false under a hidden parent, whole hidden subtrees never match.
     */
    private static View described(View view, String description) {
        if (description.contentEquals(String.valueOf(view.getContentDescription())) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = described(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theFormChecksWhatItStoresAndRemembersThePasswordEncrypted() throws Exception {
        // With an empty form, connecting is refused with a toast before any host is set.
        click(rdp, "连接");
        assertEquals("请输入 IP 或域名", ShadowToast.getTextOfLatestToast());
        ConnectionFormView form = screen();
        form.hostInput.setText("desktop.example");
        form.portInput.setText("3389");
        form.passwordInput.setText("Pa55word!");
        form.savePasswordBox.setChecked(true);
        // Save-password is ticked, so going back must restore the password as well as the host.
        click(rdp, "连接");
        assertEquals(ConnectionState.SESSION, rdp.state);
        // Back from the session returns to the form, whose fields must come back filled.
        rdp.onBackPressed();
        ConnectionFormView again = screen();
        assertEquals("desktop.example", again.hostInput.getText().toString());
        assertEquals("Pa55word!", again.passwordInput.getText().toString());
        assertTrue(again.savePasswordBox.isChecked());
        // getAll().toString() covers every key and value, so neither the plain preferences nor the
        // secure password file may hold the password as readable text.
        for (String stored : new String[]{prefs().getAll().toString(),
                app.context.getSharedPreferences("rdp_watch_secure_password", 0).getAll().toString()}) {
            assertFalse(stored.contains("Pa55word!"));
        }
    }

    @Test
    public void aDraftSurvivesLeavingTheForm() {
        ConnectionFormView form = screen();
        form.hostInput.setText("draft.example");
        form.domainInput.setText("CORP");
        form.passwordInput.setText("draft-secret");
        // Opening settings leaves the form, so coming back has to restore the unsaved draft.
        click(rdp, "设置");
        rdp.onBackPressed();
        ConnectionFormView restored = screen();
        assertEquals("draft.example", restored.hostInput.getText().toString());
        assertEquals("CORP", restored.domainInput.getText().toString());
        // Without "保存密码" the password is not kept, even encrypted.
        assertEquals("", restored.passwordInput.getText().toString());
        assertFalse(prefs().getAll().toString().contains("draft-secret"));
    }

    @Test
    public void settingsAreSavedAndReadBack() {
        click(rdp, "设置");
        SettingsView settings = screen();
        // Spinner positions follow enum order, so ordinal() selects that mode.
        settings.renderSpinner.setSelection(RenderMode.REMOTEFX.ordinal());
        settings.inputModeSpinner.setSelection(TouchMode.SCROLL.ordinal());
        settings.widthField.setText("1920");
        // A height of 100 is entered; the checks below show it is saved and shown again as 240.
        settings.heightField.setText("100");
        settings.keepAwakeSwitch.setChecked(false);
        // Saving returns to the connection form as well as writing the preferences.
        click(rdp, "保存");
        assertTrue(screen() instanceof ConnectionFormView);
        assertEquals(1920, prefs().getInt("desktop_width", 0));
        assertEquals(240, prefs().getInt("desktop_height", 0));
        assertFalse(prefs().getBoolean("keep_awake", true));
        click(rdp, "设置");
        SettingsView reopened = screen();
        assertEquals(RenderMode.REMOTEFX.ordinal(), reopened.renderSpinner.getSelectedItemPosition());
        assertEquals(TouchMode.SCROLL.ordinal(), reopened.inputModeSpinner.getSelectedItemPosition());
        assertEquals("240", reopened.heightField.getText().toString());
    }

    /** Picks the key with this code in a key row of the open editor. */
    private static void pick(AlertDialog editor, int row, int virtualKey) {
        // Spinners are collected in layout order, so row 0 means the first key spinner in the
        // editor.
        List<Spinner> spinners = new ArrayList<>();
        collect(editor.getWindow().getDecorView(), spinners, Spinner.class);
        // Index i in KeyCatalog.selectableKeys is used directly as the spinner position; if no key
        // has the code, nothing is selected and the row keeps its previous choice.
        for (int i = 0; i < KeyCatalog.selectableKeys.size(); i++) {
            if (((KeyOption) KeyCatalog.selectableKeys.get(i)).virtualKey == virtualKey) {
                spinners.get(row).setSelection(i);
            }
        }
    }

    /**
     * Depth-first collection of every view of the given type, in child order; once a view matches,
     * its own children are not searched.
     */
    private static <T extends View> void collect(View view, List<T> found, Class<T> type) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found, type);
            }
        }
    }

    @Test
    public void customShortcutsAreAddedEditedMovedAndDeleted() throws Exception {
        click(rdp, "设置");
        SettingsView settings = screen();
        click(rdp, "新增");
        // The latest dialog is the shortcut editor that "新增" just opened.
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming with no key chosen keeps the dialog open and shows an error text in it.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(texts(editor.getWindow().getDecorView()).contains("请至少选择一个按键"));
        // Each row gets a key by its virtual-key code; a char literal such as 'C' widens to its
        // code.
        pick(editor, 0, 17);
        pick(editor, 1, 'C');
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(rdp, "新增");
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        pick(second, 0, 91);
        pick(second, 1, 'E');
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("Ctrl + C", "Win + E"), labels(settings));
        // The first "↓" that click reaches belongs to the top entry, so the two shortcuts swap.
        click(rdp, "↓");
        assertEquals(List.of("Win + E", "Ctrl + C"), labels(settings));
        // The first visible "编辑" button belongs to the entry now on top.
        described(settings, "编辑").performClick();
        // The editor dialog is shown through the main looper, so it is idled before the dialog is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The first edit text in the editor is the label field; text entered there replaces the
        // generated label.
        List<android.widget.EditText> fields = new ArrayList<>();
        collect(edit.getWindow().getDecorView(), fields, android.widget.EditText.class);
        fields.get(0).setText("资源管理器");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("资源管理器", "Ctrl + C"), labels(settings));
        // Again the first visible delete button, which removes the renamed top entry.
        described(settings, "删除").performClick();
        assertEquals(List.of("Ctrl + C"), labels(settings));
        // The shortcut list is only written on 保存; a new SessionRepository reads it back from
        // storage.
        click(rdp, "保存");
        assertEquals("Ctrl + C", new SessionRepository(rdp).getCustomShortcuts().stream()
                .map(s -> ((app.model.ShortcutDefinition) s).label).findFirst().get());
    }

    /**
     * Reads labels from the settings view's working list, which changes before anything is saved.
     */
    private static List<String> labels(SettingsView settings) {
        List<String> labels = new ArrayList<>();
        for (Object shortcut : settings.shortcuts) {
            labels.add(((app.model.ShortcutDefinition) shortcut).label);
        }
        return labels;
    }

    @Test
    public void storedChoicesFallBackToTheFirstModeAndProfilesAreChecked() {
        // Stored values that name no enum constant, an empty string included, must be read without
        // an exception.
        prefs().edit().putString("render", "VANISHED").putString("touch_mode", "").putString("security", "RDP2").commit();
        SessionRepository repository = new SessionRepository(rdp);
        // Each getter falls back to its first mode for an unknown stored name.
        assertEquals(RenderMode.AUTO, repository.getRenderMode());
        assertEquals(TouchMode.POINTER, repository.getTouchMode());
        assertEquals(ConnectionProtocol.AUTO, repository.getSecurityMode());
        // Each row holds host, port, security mode and the expected validate() message, null
        // meaning valid: plain RDP is refused, a slash makes the host invalid, 70000 is outside
        // the port range, and NLA passes.
        String[][] cases = {
                {"host", "3389", "RDP", "发布版不允许传统明文 RDP，请使用 NLA 或 TLS"},
                {"a/b", "3389", "AUTO", "IP 或域名格式不正确"},
                {"host", "70000", "TLS", "端口必须在 1 到 65535 之间"},
                {"host", "3389", "NLA", null}};
        for (String[] c : cases) {
            ConnectionProfile profile = new ConnectionProfile(c[0], Integer.parseInt(c[1]), "administrator", "", new char[0],
                    ConnectionProtocol.valueOf(c[2]), RenderMode.AUTO, 1280, 720);
            assertEquals(c[3], profile.validate());
        }
        // Host "h", port 1 and a 320x240 desktop are at the low edges and still pass validation.
        assertNull(new ConnectionProfile("h", 1, "u", "", new char[0], ConnectionProtocol.AUTO, RenderMode.AUTO, 320, 240).validate());
    }
}
