/*
 * Builds and shows a dialog that asks the user to confirm a remote server certificate, and reports
 * the choice through a shared AtomicInteger and CountDownLatch so that a thread waiting on the
 * latch can read it. Each button gets a DialogClickListener that holds the shared result callback,
 * its own code and the dialog. Cancelling stores 0 through CancelLatchListener.
 * DismissLatchListener clears the activity's connectionPanel and stores 0 only if the latch is
 * still open. The task must run on the UI thread, because it creates views and shows a dialog.
 */
package app.menu;

import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.keyboard.DialogClickListener;
import app.keyboard.DialogShowListener;
import app.keyboard.RemoteActionDialog;
import app.keyboard.UiFactory;
import callback.CertificateInfo;
import com.cyvevel.rdpwatch.RdpActivity;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.text.StringsKt;

public final class CertificateDialogTask implements Runnable {
    public final RdpActivity activity;

    public final CountDownLatch latch;

    public final CertificateInfo info;

    public final AtomicInteger result;

    public CertificateDialogTask(final RdpActivity activity, final CountDownLatch latch, final CertificateInfo info, final AtomicInteger result) {
        this.activity = activity;
        this.latch = latch;
        this.info = info;
        this.result = result;
    }

    @Override
    public final void run() {
        // Outside a resumed, foreground session, the waiting thread is released at once without
        // touching result, so it reads whatever value result already held.
        if (this.activity.destroyed || this.activity.isFinishing() || !this.activity.resumed || this.activity.backgrounded || this.activity.state != ConnectionState.SESSION) {
            this.latch.countDown();
            return;
        }
        // The title differs depending on whether the certificate replaced one seen before or is
        // being confirmed for the first time.
        final String title = this.info.changed ? "远程证书已更改" : "确认远程证书";
        final StringBuilder sb = new StringBuilder();
        sb.append(this.info.host).append(':').append(this.info.port).append('\n');
        if (!StringsKt.isBlank(this.info.commonName)) {
            sb.append("名称：").append(this.info.commonName).append('\n');
        }
        if (!StringsKt.isBlank(this.info.issuer)) {
            sb.append("颁发者：").append(this.info.issuer).append('\n');
        }
        // The old fingerprint appears only for a changed certificate. The null test comes first,
        // so isBlank only ever sees a real string.
        if (this.info.changed && this.info.oldFingerprint != null && !StringsKt.isBlank(this.info.oldFingerprint)) {
            sb.append("旧指纹：").append(this.info.oldFingerprint).append('\n');
        }
        // The fingerprint is always the last line and has no trailing newline.
        sb.append("指纹：").append(this.info.fingerprint);
        final String details = sb.toString();
        // One callback instance is shared by all three buttons; only the code passed alongside it
        // differs.
        final ActivityTask resultCallback = new ActivityTask(this.result, this.latch, 1);
        // Result codes: 0 rejects, 2 accepts for this session only, 1 accepts and saves
        final Pair[] choices = new Pair[3];
        choices[0] = new Pair("拒绝", 0);
        choices[1] = new Pair("仅本次", 2);
        choices[2] = new Pair("接受并保存", 1);
        final RemoteActionDialog dialog = new RemoteActionDialog(this.activity);
        // The title is drawn inside the content instead.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout column = UiFactory.createColumn(this.activity);
        final int sidePadding = UiFactory.dp(this.activity, 14);
        column.setPadding(sidePadding, UiFactory.dp(this.activity, 12), sidePadding, UiFactory.dp(this.activity, 14));
        column.addView(UiFactory.createTitle(this.activity, title, 18.0f));
        final TextView label = UiFactory.createLabel(this.activity, details, false);
        label.setPadding(0, UiFactory.dp(this.activity, 12), 0, UiFactory.dp(this.activity, 12));
        column.addView(label);
        // Buttons are added top to bottom in array order: reject, this session only, accept and
        // save.
        for (final Pair entry : (List<Pair>) CollectionsKt.listOf(choices)) {
            final String choiceLabel = (String) entry.getFirst();
            final int code = ((Number) entry.getSecond()).intValue();
            // The third argument is true only for the save button (code 1) and the fourth only for
            // the reject button (code 0).
            final View button = UiFactory.createButton(this.activity, choiceLabel, code == 1, code == 0);
            button.setOnClickListener(new DialogClickListener(resultCallback, code, dialog));
            // Every button spans the column at a fixed 44dp height.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiFactory.dp(this.activity, 44));

            layoutParams.topMargin = UiFactory.dp(this.activity, 6);
            column.addView(button, layoutParams);
        }
        // The scroll container keeps long certificate details reachable on small screens, and
        // turning off scrollbar fading keeps the bar visible.
        final ScrollView scrollView = new ScrollView(this.activity);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setScrollbarFadingEnabled(false);
        // A width of -1 and height of -2 are MATCH_PARENT and WRAP_CONTENT, so the column fills
        // the width and grows downward.
        scrollView.addView(column, new FrameLayout.LayoutParams(-1, -2));
        dialog.setContentView(scrollView);
        // A touch outside the dialog cannot close it. Back can still cancel it, which goes through
        // CancelLatchListener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogShowListener(dialog, this.activity, 0));
        dialog.setOnCancelListener(new CancelLatchListener(this.result, this.latch));
        // The panel is stored before the dismiss listener is set, so that listener can compare
        // identities and clear the field only while this dialog is still the current panel.
        this.activity.connectionPanel = dialog;
        dialog.setOnDismissListener(new DismissLatchListener(this.activity, dialog, this.latch, this.result));
        dialog.show();
    }
}
