/*
 * Sends the shortcut picked from a list dialog through the RDP session, then shows a hint naming
 * the shortcut and the outcome.
 */
package app.menu;

import android.content.DialogInterface;

import app.model.ShortcutDefinition;
import app.session.RdpSession;
import app.session.ShortcutSendResult;
import com.cyvevel.rdpwatch.RdpActivity;
import kotlin.NoWhenBranchMatchedException;

import java.util.ArrayList;

public final class SendStatusClickListener implements DialogInterface.OnClickListener {
    public final ArrayList items;
    public final RdpActivity activity;
    public final RdpSession controller;

    public SendStatusClickListener(final ArrayList items, final RdpActivity activity, final RdpSession controller) {
        this.items = items;
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int position) {
        // position is the clicked row's and must be a valid index into items.
        final ShortcutDefinition shortcutDefinition = (ShortcutDefinition) this.items.get(position);
        final String label = shortcutDefinition.label;
        final ShortcutSendResult shortcutSendResult = this.controller.sendShortcut(shortcutDefinition);
        // Outcomes are told apart by ordinal: 0 means sent, 1 means not connected, 2 means failed,
        // and anything else throws NoWhenBranchMatchedException. Reordering the ShortcutSendResult
        // constants would therefore change which message appears. For example, label
        // "Ctrl+Alt+Del" with ordinal 1 gives "当前 RDP 尚未连接，Ctrl+Alt+Del 未发送".
        final int ordinal = shortcutSendResult.ordinal();
        String value;
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    throw new NoWhenBranchMatchedException();
                }
                value = label + " 发送失败";
            } else {
                value = "当前 RDP 尚未连接，" + label + " 未发送";
            }
        } else {
            value = label + " 已发送";
        }
        this.activity.showHint(value);

    }
}
