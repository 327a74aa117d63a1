package app.keyboard;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import app.auth.ui.PasswordVisibilityListener;
import app.auth.ui.SessionRepository;
import com.cyvevel.rdpwatch.RdpActivity;
import connection.ConnectionDraft;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;
import app.menu.MenuActionTask;
import app.menu.RemoteMessageHandler;
import app.model.RenderMode;
import app.model.ConnectionProtocol;
import secure.store.SecureKeyStore;

import java.nio.CharBuffer;
import java.util.Arrays;

public final class ConnectionFormView extends ScrollView {

    public final RemoteMessageHandler sessionStore;
    public final MenuActionTask callbacks;
    public final ConnectionDraft draft;
    public final EditText hostInput;
    public final EditText portInput;
    public final EditText userInput;
    public final EditText domainInput;
    public final EditText passwordInput;
    public final CheckBox savePasswordBox;
    public final Spinner protocolSpinner;
    public final Spinner renderSpinner;
    public final SessionRepository preferences;
    public boolean suppressSave;

    public ConnectionFormView(RdpActivity context, SessionRepository preferences,
            RemoteMessageHandler sessionStore, MenuActionTask callbacks) {
        super(context);
        Intrinsics.checkNotNullParameter(preferences, "preferences");
        this.preferences = preferences;
        this.sessionStore = sessionStore;
        this.callbacks = callbacks;

        final SharedPreferences prefs = (SharedPreferences) preferences.preferences;
        ConnectionDraft savedDraft = null;
        if (prefs.getBoolean("has_connection_draft", false)) {
            String host = prefs.getString("draft_host", "");
            if (host == null) host = "";
            String port = prefs.getString("draft_port", "");
            if (port == null) port = "";
            String username = prefs.getString("draft_username", "");
            if (username == null) username = "";
            String domain = prefs.getString("draft_domain", "");
            if (domain == null) domain = "";

            char[] password = ((SecureKeyStore) preferences.draftStore).loadSecret();
            String protocolName = prefs.getString("draft_security", null);
            ConnectionProtocol fallbackProtocol = preferences.getSecurityMode();
            ConnectionProtocol protocol = fallbackProtocol;
            for (ConnectionProtocol option : ConnectionProtocol.values()) {
                if (Intrinsics.areEqual(option.name(), protocolName)) {
                    protocol = option;
                    break;
                }
            }
            String renderName = prefs.getString("draft_render", null);
            RenderMode fallbackRender = preferences.getRenderMode();
            RenderMode renderMode = fallbackRender;
            for (RenderMode option : RenderMode.values()) {
                if (Intrinsics.areEqual(option.name(), renderName)) {
                    renderMode = option;
                    break;
                }
            }
            boolean rememberPassword = prefs.getBoolean("draft_remember_password",
                    prefs.getBoolean("remember_password", false));
            savedDraft = new ConnectionDraft(host, port, username, domain, password, protocol,
                    renderMode, rememberPassword);
        }
        this.draft = savedDraft;

        setBackgroundColor(0xFF000000);
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);

        LinearLayout body = UiFactory.createColumn(context);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(UiFactory.dp(context, 48), UiFactory.dp(context, 22),
                UiFactory.dp(context, 48), UiFactory.dp(context, 32));
        addView(body, new FrameLayout.LayoutParams(-1, -2));

        body.addView(UiFactory.createTitle(context, "远程桌面", 24), buildRowParams(44));
        UiFactory.addSpacer(body, 8);

        body.addView(UiFactory.createCaption(context, "IP 或域名"), buildRowParams(null));
        hostInput = UiFactory.createEditField(InputType.TYPE_CLASS_TEXT, context, "192.168.1.10");
        hostInput.setTextSize(13);
        String hostValue = draft != null ? draft.host : prefs.getString("host", "");
        hostInput.setText(hostValue != null ? hostValue : "");
        body.addView(hostInput, buildRowParams(44));

        portInput = UiFactory.createEditField(InputType.TYPE_CLASS_NUMBER, context, "3389");
        String portValue = null;
        if (draft != null) {
            portValue = (String) draft.port;
        } else {
            int savedPort = prefs.getInt("port", 0);
            Integer savedPortValue = savedPort > 0 ? savedPort : null;
            if (savedPortValue != null) {
                portValue = savedPortValue.toString();
            }
        }
        portInput.setText(portValue != null ? portValue : "");

        userInput = UiFactory.createEditField(InputType.TYPE_CLASS_TEXT, context, "用户名");
        String usernameValue = draft != null ? (String) draft.username : prefs.getString("username", "administrator");
        userInput.setText(usernameValue != null ? usernameValue : "administrator");

        UiFactory.addSpacer(body, 8);
        body.addView(portInput, buildRowParams(44));
        UiFactory.addSpacer(body, 8);
        body.addView(userInput, buildRowParams(44));
        UiFactory.addSpacer(body, 8);

        domainInput = UiFactory.createEditField(InputType.TYPE_CLASS_TEXT, context, "域（可选）");
        String domainValue = draft != null ? (String) draft.domain : prefs.getString("domain", "");
        domainInput.setText(domainValue != null ? domainValue : "");
        body.addView(domainInput, buildRowParams(44));
        UiFactory.addSpacer(body, 8);

        passwordInput = UiFactory.createEditField(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                context, "密码");
        char[] password = draft != null
                ? (char[]) draft.password
                : (prefs.getBoolean("remember_password", false)
                        ? ((SecureKeyStore) preferences.passwordStore).loadSecret()
                        : new char[0]);
        try {
            if (password.length != 0) {
                passwordInput.setText(CharBuffer.wrap(password));
                passwordInput.setSelection(passwordInput.getText().length());
            }
        } finally {
            // Wipe the plaintext password copies once they are in the field.
            Arrays.fill(password, '\u0000');
            if (draft != null) {
                Arrays.fill((char[]) draft.password, '\u0000');
            }
        }
        body.addView(passwordInput, buildRowParams(44));

        CheckBox revealPassword = new CheckBox(context);
        revealPassword.setText("显示密码");
        revealPassword.setTextSize(12);
        revealPassword.setTextColor(0xFFAEB8C2);
        revealPassword.setButtonTintList(ColorStateList.valueOf(0xFF4DB5FF));
        revealPassword.setOnCheckedChangeListener(new PasswordVisibilityListener(this, 1));
        body.addView(revealPassword, buildRowParams(34));

        savePasswordBox = new CheckBox(context);
        savePasswordBox.setText("保存密码（加密）");
        savePasswordBox.setTextSize(12);
        savePasswordBox.setTextColor(0xFFAEB8C2);
        savePasswordBox.setButtonTintList(ColorStateList.valueOf(0xFF4DB5FF));
        boolean rememberPassword = draft != null
                ? draft.rememberPassword
                : prefs.getBoolean("remember_password", false);
        savePasswordBox.setChecked(rememberPassword);
        body.addView(savePasswordBox, buildRowParams(34));

        java.util.ArrayList<ConnectionProtocol> protocolOptions = new java.util.ArrayList<>();
        for (ConnectionProtocol protocol : ConnectionProtocol.getEntries()) {
            if (protocol != ConnectionProtocol.RDP) {
                protocolOptions.add(protocol);
            }
        }
        java.util.ArrayList<String> protocolLabels = new java.util.ArrayList<>(
                CollectionsKt.collectionSizeOrDefault(protocolOptions, 10));
        for (ConnectionProtocol protocol : protocolOptions) {
            protocolLabels.add(protocol.label);
        }
        protocolSpinner = UiFactory.createSpinner(context, protocolLabels);
        ConnectionProtocol selectedProtocol = draft != null ? (ConnectionProtocol) draft.protocol : preferences.getSecurityMode();
        protocolSpinner.setSelection(selectedProtocol.ordinal());

        EnumEntries<RenderMode> renderModes = RenderMode.getEntries();
        java.util.ArrayList<String> renderLabels = new java.util.ArrayList<>(
                CollectionsKt.collectionSizeOrDefault(renderModes, 10));
        for (RenderMode mode : renderModes) {
            renderLabels.add(mode.label);
        }
        renderSpinner = new Spinner(context);
        renderSpinner.setAdapter(new DropdownAdapter(context, android.R.layout.simple_spinner_item, renderLabels));
        renderSpinner.setBackground(UiFactory.roundedBackground(0xFF15191E, 6, context, 0xFF222932));
        renderSpinner.setMinimumHeight(UiFactory.dp(context, 44));
        renderSpinner.setPadding(UiFactory.dp(context, 10), 0, UiFactory.dp(context, 8), 0);
        RenderMode selectedRender = draft != null ? (RenderMode) draft.renderMode : preferences.getRenderMode();
        renderSpinner.setSelection(selectedRender.ordinal());

        body.addView(UiFactory.createCaption(context, "安全"), buildRowParams(null));
        body.addView(protocolSpinner, buildRowParams(44));
        body.addView(UiFactory.createCaption(context, "画面"), buildRowParams(null));
        body.addView(renderSpinner, buildRowParams(44));
        UiFactory.addSpacer(body, 12);

        LinearLayout actions = UiFactory.createRow(context);
        Button settings = UiFactory.createDefaultButton(context, "设置", false, 12);
        Button connect = UiFactory.createDefaultButton(context, "连接", false, 8);
        settings.setOnClickListener(new ActionClickListener(this, 0));
        connect.setOnClickListener(new ActionClickListener(this, 1));
        UiFactory.addFillView(actions, settings, 0.4f, 4);
        actions.addView(new View(context), new LinearLayout.LayoutParams(UiFactory.dp(context, 8), 1));
        UiFactory.addFillView(actions, connect, 0.6f, 4);
        body.addView(actions, buildRowParams(44));
    }

    public final LinearLayout.LayoutParams buildRowParams(Integer heightDp) {
        int height = heightDp != null
                ? (int) (heightDp * getContext().getResources().getDisplayMetrics().density)
                : LinearLayout.LayoutParams.WRAP_CONTENT;
        return new LinearLayout.LayoutParams(-1, height);
    }

    public final void saveDraft() {
        if (suppressSave) {
            return;
        }
        char[] password = passwordInput.getText().toString().toCharArray();
        try {
            // Fall back to the stored choice when nothing valid is selected.
            EnumEntries<ConnectionProtocol> protocols = ConnectionProtocol.getEntries();
            int protocolPosition = protocolSpinner.getSelectedItemPosition();
            ConnectionProtocol protocol = protocolPosition >= 0 && protocolPosition < protocols.size()
                    ? protocols.get(protocolPosition)
                    : preferences.getSecurityMode();
            EnumEntries<RenderMode> renderModes = RenderMode.getEntries();
            int renderPosition = renderSpinner.getSelectedItemPosition();
            RenderMode renderMode = renderPosition >= 0 && renderPosition < renderModes.size()
                    ? renderModes.get(renderPosition)
                    : preferences.getRenderMode();
            preferences.saveConnectionDraft(
                    hostInput.getText().toString(),
                    portInput.getText().toString(),
                    userInput.getText().toString(),
                    domainInput.getText().toString(),
                    password,
                    protocol,
                    renderMode,
                    savePasswordBox.isChecked());
        } finally {
            Arrays.fill(password, '\u0000');
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        saveDraft();
        super.onDetachedFromWindow();
    }
}
