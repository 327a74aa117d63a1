/*
 * Creates the app's styled widgets in code. Buttons, icon buttons, spinners, text fields, labels,
 * titles, captions, rows, columns and spacers share one palette, zero letter spacing, and rounded
 * 6dp backgrounds from roundedBackground where they have a background. Sizes given in dp go
 * through dp, which scales them by screen density. createDefaultButton and addFillView take an int
 * bit mask that overrides some of their arguments.
 */
package app.keyboard;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

public final class UiFactory {

    /**
     * Bits in i override the arguments: bit 4 set makes the button non-primary, otherwise it is
     * primary, and bit 8 set forces danger off. Example: i = 4 with danger true gives a
     * non-primary danger button, and i = 0 gives a primary one.
     */
    public static Button createDefaultButton(Context context, String text, boolean danger, int i) {
        return createButton(context, text, (i & 4) == 0, (i & 8) != 0 ? false : danger);
    }

    public static ImageButton createIconButton(int iconRes, Context context, String contentDescription) {
        Intrinsics.checkNotNullParameter(context, "context");
        ImageButton imageButton = new ImageButton(context);
        imageButton.setImageResource(iconRes);
        imageButton.setContentDescription(contentDescription);
        imageButton.setColorFilter(-657158);
        // Uses the same fill colour as non-primary buttons, with no border.
        imageButton.setBackground(roundedBackground(-14538446, 6, context, null));
        imageButton.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
        imageButton.setTooltipText(contentDescription);
        return imageButton;
    }

    public static Spinner createSpinner(Context context, ArrayList items) {
        Intrinsics.checkNotNullParameter(context, "context");
        Spinner spinner = new Spinner(context);
        // DropdownAdapter builds its own TextViews, so the framework layout resource is only
        // passed along; items must hold CharSequence values for the adapter's cast.
        spinner.setAdapter(new DropdownAdapter(context, android.R.layout.simple_spinner_item, items));
        // A 1dp border is drawn because a stroke colour is passed.
        spinner.setBackground(roundedBackground(-15394530, 6, context, -14538446));
        spinner.setMinimumHeight(dp(context, 44));
        spinner.setPadding(dp(context, 10), 0, dp(context, 8), 0);
        return spinner;
    }

    public static LinearLayout createColumn(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        LinearLayout linearLayout = new LinearLayout(context);
        // Orientation 1 is VERTICAL.
        linearLayout.setOrientation(1);
        return linearLayout;
    }

    /**
     * The field is single-line with a 1dp border; inputType sets the keyboard and, for text
     * password variations, masking.
     */
    public static EditText createEditField(int inputType, Context context, String hint) {
        Intrinsics.checkNotNullParameter(context, "context");
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setInputType(inputType);
        editText.setTextSize(15.0f);
        editText.setTextColor(-657158);
        editText.setHintTextColor(-8945010);
        editText.setSingleLine(true);
        // 4080 is InputType.TYPE_MASK_VARIATION and 128 is TYPE_TEXT_VARIATION_PASSWORD: 129 (text
        // class plus password) gives 128 and is masked, while plain text 1 gives 0. This step
        // follows setSingleLine, which can install its own single-line transformation in place of
        // the masking.
        if ((inputType & 4080) == 128) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        editText.setPadding(dp(context, 14), 0, dp(context, 14), 0);
        editText.setMinHeight(dp(context, 44));
        editText.setBackground(roundedBackground(-15394530, 6, context, -14538446));
        editText.setLetterSpacing(0.0f);
        return editText;
    }

    /**
     * A width of 0 with a weight makes children share the row's spare width in proportion to f;
     * bit 2 of i forces a weight of 1. Height is fixed at 44dp.
     */
    public static void addFillView(LinearLayout linearLayout, TextView view, float f, int i) {
        if ((i & 2) != 0) {
            f = 1.0f;
        }
        Context context = linearLayout.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        int height = dp(context, 44);
        linearLayout.addView(view, new LinearLayout.LayoutParams(0, height, f));
    }

    public static TextView createLabel(Context context, String text, boolean centered) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(text, "text");
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(14.0f);
        textView.setTextColor(-657158);
        // 17 is Gravity.CENTER and 8388611 is Gravity.START.
        textView.setGravity(centered ? 17 : 8388611);
        textView.setLetterSpacing(0.0f);
        return textView;
    }

    public static Button createButton(Context context, String text, boolean primary, boolean danger) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(text, "text");
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(13.0f);
        // danger changes the text colour, and the fill below depends on both flags.
        button.setTextColor(danger ? -38037 : -657158);
        button.setAllCaps(false);
        button.setMinHeight(dp(context, 42));
        button.setMinWidth(dp(context, 48));
        button.setPadding(dp(context, 10), 0, dp(context, 10), 0);
        // Only a primary, non-danger button gets the highlight fill, so danger overrides primary.
        GradientDrawable rect = roundedBackground(!danger && primary ? -16746497 : -14538446, 6, context, null);
        button.setBackground(rect);
        button.setLetterSpacing(0.0f);
        return button;
    }

    public static TextView createTitle(Context context, String text, float size) {
        Intrinsics.checkNotNullParameter(context, "context");
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(size);
        textView.setTextColor(-657158);
        // Style 1 is Typeface.BOLD.
        textView.setTypeface(Typeface.create("sans", 1));
        textView.setGravity(17);
        textView.setLetterSpacing(0.0f);
        return textView;
    }

    public static void addSpacer(LinearLayout linearLayout, int heightDp) {
        Context context = linearLayout.getContext();
        View view = new View(context);
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        // The view is 1 px wide and heightDp tall, and serves only as vertical space in a column.
        linearLayout.addView(view, new LinearLayout.LayoutParams(1, dp(context, heightDp)));

    }

    public static GradientDrawable roundedBackground(int color, int cornerDp, Context context, Integer num) {
        Intrinsics.checkNotNullParameter(context, "context");
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius((float) dp(context, cornerDp));
        // A null num means no border; otherwise the stroke is 1dp wide in colour num.
        if (num != null) {
            int strokeColor = num.intValue();
            gradientDrawable.setStroke(dp(context, 1), strokeColor);
        }
        return gradientDrawable;
    }

    /**
     * The result is truncated toward zero: 14dp at density 2.75 is 38.5, giving 38 px; at density
     * 1 it equals dp.
     */
    public static int dp(Context context, int dp) {
        Intrinsics.checkNotNullParameter(context, "context");
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static TextView createCaption(Context context, String text) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(text, "text");
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(12.0f);
        textView.setTextColor(-5326654);
        textView.setPadding(dp(context, 4), dp(context, 6), dp(context, 4), dp(context, 3));
        textView.setLetterSpacing(0.0f);
        return textView;
    }

    public static LinearLayout createRow(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        LinearLayout linearLayout = new LinearLayout(context);
        // 0 is HORIZONTAL and gravity 16 is CENTER_VERTICAL, so children sit centred along the
        // row's height.
        linearLayout.setOrientation(0);
        linearLayout.setGravity(16);
        return linearLayout;
    }
}
