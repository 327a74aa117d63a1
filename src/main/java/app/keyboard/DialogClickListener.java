/*
 * Routes a click to one of two actions, chosen by which constructor was used. The ActivityTask
 * form calls task.invoke(index) and then dismisses the RemoteActionDialog. The SettingsView form
 * opens that view's shortcut editor for the given ShortcutDefinition and its list position.
 */
package app.keyboard;

import android.app.Dialog;
import android.view.View;

import app.menu.ActivityTask;
import app.model.ShortcutDefinition;

public final class DialogClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final int index;
    public final Object payload;

    public DialogClickListener(ActivityTask target, int index, RemoteActionDialog payload) {
        kind = 0;
        this.target = target;
        this.index = index;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        // Any kind other than 0 is handled as the settings case, so the constructor used decides
        // which casts below succeed.
        switch (kind) {
            case 0:
                ActivityTask task = (ActivityTask) this.target;
                Dialog dialog = (RemoteActionDialog) this.payload;
                task.invoke(index);
                dialog.dismiss();
                break;
            default:
                ((SettingsView) this.target).showShortcutEditor((ShortcutDefinition) this.payload, index);
                break;
        }
    }

    public DialogClickListener(SettingsView target, ShortcutDefinition payload, int index) {
        kind = 1;
        this.target = target;
        this.payload = payload;
        this.index = index;
    }
}
