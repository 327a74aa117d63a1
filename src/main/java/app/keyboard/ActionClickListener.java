/*
 * Handles taps on the connection form's action button. Mode 0 only runs the form's callbacks. Any
 * other mode reads the form fields into a ConnectionProfile, validates it, saves or clears the
 * password, persists the settings and hands the profile to the form's sessionStore. Each failure
 * path saves a draft, shows a toast, wipes the password and returns before any setting is
 * persisted. The SharedPreferences and both SecureKeyStore objects come from the form's
 * SessionRepository.
 */
package app.keyboard;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.model.ConnectionProfile;
import app.model.ConnectionProtocol;
import app.model.RenderMode;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import secure.store.SecureKeyStore;
import app.auth.ui.SessionRepository;

public final class ActionClickListener implements View.OnClickListener {

    public final ConnectionFormView form;
    /**
     * Selects the onClick behaviour: 0 runs the form's callbacks, and every other value runs the
     * connect flow.
     */
    public final int mode;

    public ActionClickListener(ConnectionFormView form, int mode) {
        this.mode = mode;
        this.form = form;
    }

    @Override
    public final void onClick(View view) {
        if (mode == 0) {
            form.callbacks.invoke();
            return;
        }
        ConnectionFormView formView = form;
        EditText passwordInput = formView.passwordInput;

        SessionRepository repo = formView.preferences;

        Integer parsedPort = StringsKt.toIntOrNull(formView.portInput.getText().toString());
        // A port that is empty or not a whole number becomes -1, and validate decides whether to
        // accept it.
        int port = parsedPort != null ? parsedPort.intValue() : -1;
        String host = StringsKt.trim(formView.hostInput.getText().toString()).toString();
        String username = StringsKt.trim(formView.userInput.getText().toString()).toString();
        String domain = StringsKt.trim(formView.domainInput.getText().toString()).toString();
        // The profile receives this same array, so wipePassword on the failure paths clears the
        // characters taken from the field.
        char[] passwordChars = passwordInput.getText().toString().toCharArray();
        Intrinsics.checkNotNullExpressionValue(passwordChars, "toCharArray(...)");

        int protocolIndex = formView.protocolSpinner.getSelectedItemPosition();
        // An out-of-range position, such as -1 when the spinner has no selection, falls back to
        // the protocol stored in the repository; render mode below works the same way.
        Object protocolValue = (protocolIndex >= 0 && protocolIndex < ConnectionProtocol.entries.size())
                ? ConnectionProtocol.entries.get(protocolIndex)
                : repo.getSecurityMode();
        ConnectionProtocol protocol = (ConnectionProtocol) protocolValue;

        int renderIndex = formView.renderSpinner.getSelectedItemPosition();
        Object renderValue = (renderIndex >= 0 && renderIndex < RenderMode.entries.size())
                ? RenderMode.entries.get(renderIndex)
                : repo.getRenderMode();
        RenderMode renderMode = (RenderMode) renderValue;

        SharedPreferences prefs = (SharedPreferences) repo.preferences;

        // Desktop size comes from saved preferences and defaults to 1280×720 when it was never
        // set.
        ConnectionProfile profile = new ConnectionProfile(host, port, username, domain, passwordChars, protocol, renderMode, prefs.getInt("desktop_width", 1280), prefs.getInt("desktop_height", 720));
        String validationError = profile.validate();
        if (validationError != null) {
            formView.saveDraft();
            Toast.makeText(formView.getContext(), validationError, 0).show();
            profile.wipePassword();
            return;
        }

        // When checked, the secret is saved; when unchecked, the store is emptied so no earlier
        // password remains. The remember_password flag is committed only if that store call
        // returned true.
        boolean rememberPassword = formView.savePasswordBox.isChecked();
        SecureKeyStore passwordStore = (SecureKeyStore) repo.passwordStore;
        boolean storeResult = rememberPassword
                ? passwordStore.saveSecret(passwordChars)
                : passwordStore.clearAll();
        if (storeResult) {
            prefs.edit().putBoolean("remember_password", rememberPassword).commit();
        }
        if (!storeResult) {
            formView.saveDraft();
            Toast.makeText(formView.getContext(), "密码加密保存失败，请取消保存后重试", 1).show();
            profile.wipePassword();
            return;
        }
        // apply writes asynchronously; the draft keys below are removed with a blocking commit
        // after the draft store is emptied.
        prefs.edit()
                .putString("host", host)
                .putInt("port", port)
                .putString("username", username)
                .putString("domain", domain)
                .putString("security", protocol.name())
                .putString("render", renderMode.name())
                .apply();
        ((SecureKeyStore) repo.draftStore).clearAll();
        prefs.edit()
                .remove("has_connection_draft")
                .remove("draft_host")
                .remove("draft_port")
                .remove("draft_username")
                .remove("draft_domain")
                .remove("draft_security")
                .remove("draft_render")
                .remove("draft_remember_password")
                .commit();
        // The flag is raised before the password field is cleared and the profile is handed on; on
        // this success path the profile is not wiped, because sessionStore receives it with its
        // password.
        formView.suppressSave = true;
        passwordInput.getText().clear();
        formView.sessionStore.invoke(profile);
    }
}
