/*
 * Switches a password field between hidden and visible text when its checkbox changes. The owner
 * is a ConnectionFormView for kind 1 and an AuthActivity for any other kind, and each owner's
 * passwordInput is the field that changes.
 */
package app.auth.ui;

import android.text.InputType;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.cyvevel.rdpwatch.auth.AuthActivity;

import app.keyboard.ConnectionFormView;

/** "显示密码": shows or hides a password field; kind 0 is the account screen's, kind 1 the RDP form's. */
public final class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    public final Object owner;
    public final int kind;

    public PasswordVisibilityListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        EditText field = this.kind == 1 ? ((ConnectionFormView) this.owner).passwordInput : ((AuthActivity) this.owner).passwordInput;
        // TYPE_CLASS_TEXT is always kept, and only the variation flips between visible and hidden
        // password.
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | (checked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // After the input type changes, the cursor is placed after the last character so typing
        // continues at the end.
        field.setSelection(field.getText().length());
    }
}
