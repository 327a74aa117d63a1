/*
 * Builds a title-less, scrollable dialog of remote-control action buttons: touch mode, fit screen,
 * two labelled actions, any number of caller-supplied extras, and a close button in the danger
 * style. Each button's Function0 is wrapped together with this dialog and a selector number before
 * it is attached. The button column sits inside a ScrollView on a transparent frame. Tapping
 * outside the dialog cancels it, and a DialogShowListener is registered for when it is shown.
 */
package app.keyboard;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import listeners.CallbackClickListener;

public final class RemoteActionDialog extends Dialog {

    /**
     * Buttons appear in argument order: touch, fit, first, second, each extra, then close.
     * touchMode is invoked only once, here, so the label shows the mode at construction and does
     * not change while the dialog is open.
     */
    public RemoteActionDialog(Context context, Function0 touchMode, Function0 touchAction, Function0 fitAction, Function0 firstAction, Function0 secondAction, Function0 closeAction, String firstLabel, String secondLabel, String closeLabel, List extraActions) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(extraActions, "extraActions");
        // Removes the title bar. This must happen before setContentView or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Padding is 14dp on the sides and bottom and 10dp on top.
        LinearLayout layout = UiFactory.createColumn(context);
        layout.setPadding(UiFactory.dp(context, 14), UiFactory.dp(context, 10), UiFactory.dp(context, 14), UiFactory.dp(context, 14));
        TextView title = UiFactory.createTitle(context, "远程操作", 18.0f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, UiFactory.dp(context, 44));
        layout.addView(title, layoutParams);
        String touchLabel = "触控：" + touchMode.invoke();
        addActionButton(layout, touchLabel, false, new DismissAndRunTask(this, touchAction, 0));
        addActionButton(layout, "适合屏幕", false, new DismissAndRunSwitchTask(this, fitAction, 0));
        addActionButton(layout, firstLabel, false, new DismissAndRunSwitchTask(this, firstAction, 1));
        addActionButton(layout, secondLabel, false, new DismissAndRunTask(this, secondAction, 1));
        // Each entry must be a Pair of a String label and a Function0, or the casts throw
        // ClassCastException. An empty list adds no extra buttons.
        Iterator iterator = extraActions.iterator();
        while (iterator.hasNext()) {
            Pair entry = (Pair) iterator.next();
            String label = (String) entry.getFirst();
            Function0 action = (Function0) entry.getSecond();
            addActionButton(layout, label, false, new DismissAndRunSwitchTask(this, action, 2));
        }
        addActionButton(layout, closeLabel, true, new DismissAndRunSwitchTask(this, closeAction, 3));
        ScrollView scrollView = new ScrollView(context);
        // fillViewport stretches a short column to the dialog's height; scrolling only starts once
        // the buttons overflow.
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(true);
        // The scrollbar stays visible instead of fading, which shows that the list can scroll.
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.setOverScrollMode(0);
        // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT, so the column grows with its
        // content inside the scroller.
        scrollView.addView(layout, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout content = new FrameLayout(context);
        content.setBackgroundColor(0);
        content.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
        setContentView(content);
        setCanceledOnTouchOutside(true);
        setOnShowListener(new DialogShowListener(this, context, 1));
    }

    /**
     * Flag 4 turns off the primary style, and bit 8 is unset, so danger passes through unchanged;
     * only the close button is given danger as true. Each row is full width and 42dp high, with a
     * 4dp gap above it.
     */
    public void addActionButton(LinearLayout layout, String label, boolean danger, Function0 action) {
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        Button button = UiFactory.createDefaultButton(context, label, danger, 4);
        button.setGravity(16);
        button.setOnClickListener(new CallbackClickListener(action, 5));
        Context context2 = getContext();
        Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        int height = UiFactory.dp(context2, 42);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, height);
        Context context3 = getContext();
        Intrinsics.checkNotNullExpressionValue(context3, "getContext(...)");
        layoutParams.topMargin = UiFactory.dp(context3, 4);
        layout.addView(button, layoutParams);
    }

    /**
     * Creates a plain Dialog with none of the layout, buttons or listeners that the other
     * constructor sets up.
     */
    public RemoteActionDialog(Context context) {
        super(context);
    }
}
