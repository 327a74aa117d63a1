/*
 * Renders Spinner rows as plain TextViews built in code. The closed spinner shows a compact row
 * with a transparent background, and the open list shows taller rows on a filled background. Both
 * paths go through createItemView, which reuses a recycled TextView when one is offered.
 */
package app.keyboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class DropdownAdapter extends ArrayAdapter {
    /**
     * z is true for drop-down rows. Item i must be a CharSequence because getItem is cast to one.
     * Padding and heights are dp values scaled by display density and truncated: at density 3, 12
     * becomes 36 px and 48 becomes 144 px.
     */
    public final TextView createItemView(int i, View view, boolean z) {
        TextView textView;
        // A convertView that is not a TextView is ignored and a fresh TextView is created instead.
        if (view instanceof TextView) {
            textView = (TextView) view;
        } else {
            textView = null;
        }
        if (textView == null) {
            textView = new TextView(getContext());
        }
        textView.setText((CharSequence) getItem(i));
        textView.setTextSize(14.0f);
        textView.setTextColor(-657158);
        // 16 is Gravity.CENTER_VERTICAL.
        textView.setGravity(16);
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        float f = 12;
        int p = (int) (context.getResources().getDisplayMetrics().density * f);
        Context context2 = getContext();
        Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        textView.setPadding(p, 0, (int) (f * context2.getResources().getDisplayMetrics().density), 0);
        Context context3 = getContext();
        Intrinsics.checkNotNullExpressionValue(context3, "getContext(...)");
        textView.setMinHeight((int) ((z ? 48 : 42) * context3.getResources().getDisplayMetrics().density));
        textView.setBackgroundColor(z ? -14538446 : 0);
        textView.setLetterSpacing(0.0f);
        return textView;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        return createItemView(position, convertView, true);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        return createItemView(position, convertView, false);
    }

    /**
     * The layout resource i is passed to ArrayAdapter, but both view methods are overridden, so
     * rows never inflate it.
     */
    public DropdownAdapter(Context context, int i, List items) {
        super(context, i, items);
    }
}
