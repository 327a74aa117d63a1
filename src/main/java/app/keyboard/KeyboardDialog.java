package app.keyboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.auth.ui.AccountLinkResultHandler;
import app.auth.ui.DismissListener;
import app.auth.ui.SessionRepository;
import app.menu.BackgroundTask;
import app.model.ShortcutCatalog;
import app.model.ShortcutDefinition;
import app.session.RdpSession;
import app.session.ShortcutSendResult;
import java.util.List;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.CharProgression;
import kotlin.ranges.CharRange;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import secure.store.SecureKeyStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.ListIterator;
import java.util.Set;

public final class KeyboardDialog extends Dialog {
    public final RdpSession session;
    public final SessionRepository preferences;
    public final Function1 callback;
    public final LinkedHashSet pressedKeys;
    public final LinkedHashMap<Integer, Button> keyViews;
    public final Handler mainHandler;
    public final BackgroundTask refreshTask;
    public final EditText inputField;

    public KeyboardDialog(Context context, RdpSession rdpSession, SessionRepository sessionRepository) {
        super(context);
        AccountLinkResultHandler accountLinkResultHandler = new AccountLinkResultHandler(context, 1);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(rdpSession, "session");
        Intrinsics.checkNotNullParameter(sessionRepository, "preferences");
        this.session = rdpSession;
        this.preferences = sessionRepository;
        this.callback = accountLinkResultHandler;
        this.pressedKeys = new LinkedHashSet();
        this.keyViews = new LinkedHashMap();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.refreshTask = new BackgroundTask(6, this);
        this.requestWindowFeature(1);
        Window win = this.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(0));
        }
        ScrollView root = new ScrollView(context);
        root.setBackgroundColor(Color.BLACK);
        root.setVerticalScrollBarEnabled(false);
        root.setOverScrollMode(2);
        LinearLayout menu = UiFactory.createColumn(context);
        menu.setPadding(UiFactory.dp(context, 34), UiFactory.dp(context, 18), UiFactory.dp(context, 34), UiFactory.dp(context, 28));
        menu.setGravity(1);
        root.addView(menu, new ViewGroup.LayoutParams(-1, -2));
        this.setContentView(root);
        ViewGroup titleRow = UiFactory.createRow(context);
        TextView title = UiFactory.createTitle(context, "键盘", 20.0F);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, UiFactory.dp(context, 42), 1.0F));
        View closeBtn = UiFactory.createIconButton(android.R.drawable.ic_menu_close_clear_cancel, context, "关闭");
        closeBtn.setOnClickListener(new KeyboardClickListener(this, 0));
        titleRow.addView(closeBtn, new LinearLayout.LayoutParams(UiFactory.dp(context, 42), UiFactory.dp(context, 42)));
        menu.addView(titleRow, this.buildParams(42));
        UiFactory.addSpacer(menu, 8);
        ViewGroup inputRow = UiFactory.createRow(context);
        this.inputField = UiFactory.createEditField(131073, context, "输入文字");
        char[] draft = ((SecureKeyStore) sessionRepository.keyboardDraftStore).loadSecret();
        String draftText;
        try {
            draftText = new String(draft);
        } finally {
            // wipe the secret buffer once it has been copied
            Arrays.fill(draft, 0, draft.length, '\u0000');
        }
        if (draftText.length() > 0) {
            this.inputField.setText((java.lang.CharSequence) draftText);
        }
        Button sendBtn = UiFactory.createDefaultButton(context, "发送", false, 8);
        sendBtn.setOnClickListener(new KeyboardClickListener(this, 1));
        inputRow.addView(this.inputField, new LinearLayout.LayoutParams(0, UiFactory.dp(context, 44), 1.0F));
        inputRow.addView(new View(context), new LinearLayout.LayoutParams(UiFactory.dp(context, 6), 1));
        inputRow.addView(sendBtn, new LinearLayout.LayoutParams(UiFactory.dp(context, 68), UiFactory.dp(context, 44)));
        menu.addView(inputRow, this.buildParams(44));
        this.inputField.setOnFocusChangeListener(new FocusSoftInputListener(context, this));
        this.inputField.addTextChangedListener(new DebounceTextWatcher(this));
        UiFactory.addSpacer(menu, 8);
        menu.addView(UiFactory.createCaption(context, "修饰键"), this.buildParams(null));
        GridLayout modifierGrid = new GridLayout(this.getContext());
        modifierGrid.setColumnCount(4);
        Iterator modifierIterator = CollectionsKt.plus(KeyCatalog.modifierKeys, KeyCatalog.sideModifierKeys).iterator();
        while (modifierIterator.hasNext()) {
            KeyOption option = (KeyOption) modifierIterator.next();
            Button button = createKeyButton(option.label);
            Integer virtualKey = option.virtualKey;
            this.keyViews.put(virtualKey, button);
            button.setOnClickListener(new OptionClickListener(this, option, 1));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 0;
            Context heightContext = modifierGrid.getContext();
            Intrinsics.checkNotNullExpressionValue(heightContext, "getContext(...)");
            params.height = (int) (40 * heightContext.getResources().getDisplayMetrics().density);
            params.columnSpec = GridLayout.spec(Integer.MIN_VALUE, 1.0F);
            Context gridContext = modifierGrid.getContext();
            Intrinsics.checkNotNullExpressionValue(gridContext, "getContext(...)");
            params.setMargins((int) (gridContext.getResources().getDisplayMetrics().density * 2), 0, (int) (2 * gridContext.getResources().getDisplayMetrics().density), 0);
            modifierGrid.addView(button, params);
        }
        menu.addView(modifierGrid, this.buildParams(null));
        UiFactory.addSpacer(menu, 4);
        menu.addView(UiFactory.createCaption(context, "字母"), this.buildParams(null));
        GridLayout letterGrid = new GridLayout(this.getContext());
        letterGrid.setColumnCount(6);
        Iterator letterIterator = new CharRange('A', 'Z').iterator();
        while (letterIterator.hasNext()) {
            char letter = ((Character) letterIterator.next()).charValue();
            String label
 = String.valueOf(letter);
            this.addKey(letterGrid, new KeyOption(label
, letter));
        }
        menu.addView(letterGrid, this.buildParams(null));
        UiFactory.addSpacer(menu, 4);
        menu.addView(UiFactory.createCaption(context, "数字"), this.buildParams(null));
        GridLayout digitGrid = new GridLayout(this.getContext());
        digitGrid.setColumnCount(5);
        Iterator digitIterator = new CharRange('0', '9').iterator();
        while (digitIterator.hasNext()) {
            char digit = ((Character) digitIterator.next()).charValue();
            String label
 = String.valueOf(digit);
            this.addKey(digitGrid, new KeyOption(label
, digit));
        }
        menu.addView(digitGrid, this.buildParams(null));
        UiFactory.addSpacer(menu, 4);
        menu.addView(UiFactory.createCaption(context, "编辑与导航"), this.buildParams(null));
        GridLayout navigationGrid = new GridLayout(this.getContext());
        navigationGrid.setColumnCount(4);
        Iterator navigationIterator = ArraysKt.asList(new KeyOption[]{new KeyOption("Esc", 27), new KeyOption("Tab", 9), new KeyOption("Space", 32), new KeyOption("↑", 38), new KeyOption("←", 37), new KeyOption("↓", 40), new KeyOption("→", 39), new KeyOption("Backspace", 8), new KeyOption("Enter", 13), new KeyOption("Delete", 46), new KeyOption("Insert", 45), new KeyOption("Home", 36), new KeyOption("End", 35), new KeyOption("Page Up", 33), new KeyOption("Page Down", 34), new KeyOption("Caps Lock", 20), new KeyOption("Num Lock", 144), new KeyOption("Scroll Lock", 145), new KeyOption("Pause", 19), new KeyOption("Print Screen", 44), new KeyOption("右键菜单", 93)}).iterator();
        while (navigationIterator.hasNext()) {
            KeyOption navigationKey = (KeyOption) navigationIterator.next();
            this.addKey(navigationGrid, navigationKey);
        }
        menu.addView(navigationGrid, this.buildParams(null));
        UiFactory.addSpacer(menu, 4);
        menu.addView(UiFactory.createCaption(context, "功能键"), this.buildParams(null));
        GridLayout functionGrid = new GridLayout(this.getContext());
        functionGrid.setColumnCount(4);
        Iterator functionIterator = new IntRange(1, 24).iterator();
        while (functionIterator.hasNext()) {
            int number = ((Integer) functionIterator.next()).intValue();
            String label
 = "F" + number;
            if (1 > number || number >= 25) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // F1..F24 map to virtual-key codes 112..135
            number += 111;
            this.addKey(functionGrid, new KeyOption(label
, number));
        }
        menu.addView(functionGrid, this.buildParams(null));
        UiFactory.addSpacer(menu, 4);
        menu.addView(UiFactory.createCaption(context, "小键盘、标点、浏览器与媒体"), this.buildParams(null));
        GridLayout extraGrid = new GridLayout(this.getContext());
        extraGrid.setColumnCount(4);
        Set usedByOtherSection = SetsKt.setOf(new Integer[]{9, 13, 27, 32, 8, 46, 45, 37, 38, 39, 40, 36, 35, 33, 34, 20, 144, 145, 19, 44, 93});
        // collect the keys that no earlier section shows
        List allKeys = KeyCatalog.allKeys;
        ArrayList remainingKeys = new ArrayList();
        ListIterator keyIterator = allKeys.listIterator(0);
        while (keyIterator.hasNext()) {
            Object element = keyIterator.next();
            int keyCode = ((KeyOption) element).virtualKey;
            if (!usedByOtherSection.contains(keyCode)) {
                CharProgression letterRange = new CharRange('A', 'Z');
                ArrayList letterCodes = new ArrayList(CollectionsKt.collectionSizeOrDefault(letterRange, 10));
                Iterator letterCodeIterator = letterRange.iterator();
                while (letterCodeIterator.hasNext()) {
                    letterCodes.add(Integer.valueOf(((Character) letterCodeIterator.next()).charValue()));
                }
                if (!letterCodes.contains(keyCode)) {
                    CharProgression digitRange = new CharRange('0', '9');
                    ArrayList digitCodes = new ArrayList(CollectionsKt.collectionSizeOrDefault(digitRange, 10));
                    Iterator digitCodeIterator = digitRange.iterator();
                    while (digitCodeIterator.hasNext()) {
                        digitCodes.add(Integer.valueOf(((Character) digitCodeIterator.next()).charValue()));
                    }
                    if (!digitCodes.contains(keyCode)) {
                        IntProgression functionRange = new IntRange(1, 24);
                        ArrayList functionCodes = new ArrayList(CollectionsKt.collectionSizeOrDefault(functionRange, 10));
                        Iterator functionCodeIterator = functionRange.iterator();
                        while (functionCodeIterator.hasNext()) {
                            int number = ((Integer) functionCodeIterator.next()).intValue();
                            if (1 > number || number >= 25) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            number += 111;
                            functionCodes.add(Integer.valueOf(number));
                        }
                        if (!functionCodes.contains(keyCode)) {
                            remainingKeys.add(element);
                        }
                    }
                }
            }
        }

        Iterator remainingIterator = remainingKeys.iterator();

        while (remainingIterator.hasNext()) {
            KeyOption extraKey = (KeyOption) remainingIterator.next();
            this.addKey(extraGrid, extraKey);
        }

        menu.addView(extraGrid, this.buildParams(null));
        Button ctrlAltBtn = UiFactory.createDefaultButton(context, "Ctrl + Alt + Delete", true, 4);
        ctrlAltBtn.setOnClickListener(new KeyboardClickListener(this, 2));
        UiFactory.addSpacer(menu, 8);
        menu.addView(ctrlAltBtn, this.buildParams(44));
        List shortcuts = CollectionsKt.plus(ShortcutCatalog.SHORTCUTS, this.preferences.getCustomShortcuts());

        if (!shortcuts.isEmpty()) {
            menu.addView(UiFactory.createCaption(context, "快捷键"), this.buildParams(null));
            Iterator shortcutIterator = shortcuts.iterator();

            while (shortcutIterator.hasNext()) {
                ShortcutDefinition shortcut = (ShortcutDefinition) shortcutIterator.next();
                Button shortcutButton = UiFactory.createDefaultButton(context, shortcut.label, false, 12);
                shortcutButton.setGravity(8388627);
                shortcutButton.setOnClickListener(new OptionClickListener(this, shortcut, 2));
                LinearLayout.LayoutParams shortcutParams = this.buildParams(42);
                shortcutParams.topMargin = UiFactory.dp(context, 4);
                menu.addView(shortcutButton, shortcutParams);
            }
        }

        this.setOnDismissListener(new DismissListener(1, this));
    }

    public final Button createKeyButton(String label) {
        Context context = this.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        Button button = UiFactory.createDefaultButton(context, label, false, 12);
        button.setTextSize(11.0F);
        button.setMinWidth(0);
        button.setMinHeight(0);
        Context startContext = button.getContext();
        Intrinsics.checkNotNullExpressionValue(startContext, "getContext(...)");
        int startPadding = UiFactory.dp(startContext, 4);
        Context endContext = button.getContext();
        Intrinsics.checkNotNullExpressionValue(endContext, "getContext(...)");
        button.setPadding(startPadding, 0, UiFactory.dp(endContext, 4), 0);
        return button;
    }

    public final LinearLayout.LayoutParams buildParams(Integer heightDp) {
        int height;
        if (heightDp != null) {
            int value = heightDp.intValue();
            Context context = this.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
            height = (int) (value * context.getResources().getDisplayMetrics().density);
        } else {
            height = -2;
        }

        return new LinearLayout.LayoutParams(-1, height);
    }

    public final void addKey(GridLayout grid, KeyOption option) {
        Button button = this.createKeyButton(option.label);
        button.setOnClickListener(new OptionClickListener(this, option, 0));
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = 0;
        Context heightContext = this.getContext();
        Intrinsics.checkNotNullExpressionValue(heightContext, "getContext(...)");
        params.height = UiFactory.dp(heightContext, 40);
        params.columnSpec = GridLayout.spec(Integer.MIN_VALUE, 1.0F);
        Context leftContext = this.getContext();
        Intrinsics.checkNotNullExpressionValue(leftContext, "getContext(...)");
        int left = UiFactory.dp(leftContext, 2);
        Context topContext = this.getContext();
        Intrinsics.checkNotNullExpressionValue(topContext, "getContext(...)");
        int top = UiFactory.dp(topContext, 2);
        Context rightContext = this.getContext();
        Intrinsics.checkNotNullExpressionValue(rightContext, "getContext(...)");
        int right = UiFactory.dp(rightContext, 2);
        Context bottomContext = this.getContext();
        Intrinsics.checkNotNullExpressionValue(bottomContext, "getContext(...)");
        params.setMargins(left, top, right, UiFactory.dp(bottomContext, 2));
        grid.addView(button, params);
    }

    public final void reportSendResult(String label, ShortcutSendResult result) {
        String message;
        switch (result.ordinal()) {
            case 0:
                message = label + " 已发送";
                break;
            case 1:
                message = "当前 RDP 尚未连接，" + label + " 未发送";
                break;
            case 2:
                message = label + " 发送失败";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        this.callback.invoke(message);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Window window = this.getWindow();
        if (window != null) {
            window.setLayout(-1, -1);
            window.setDimAmount(0.72F);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

    }

    @Override
    public final void onStop() {
        this.mainHandler.removeCallbacks(this.refreshTask);
        this.refreshTask.run();
        super.onStop();
    }
}
