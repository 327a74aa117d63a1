/*
 * Holds static lists of labelled virtual key codes for key pickers: generic modifiers, left and
 * right modifiers, and a main list built once in the static block from letters, digits, function
 * keys and a fixed table. combinedKeys joins the three lists in that order, and selectableKeys
 * puts the UNSELECTED entry first so that position 0 means no key. Static fields initialise in
 * textual order, so combinedKeys and selectableKeys, declared after the static block, read allKeys
 * already filled. removeUnselected filters a list of numeric codes.
 */
package app.keyboard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kotlin.collections.ArraysKt;
import kotlin.collections.CharIterator;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.CharProgression;
import kotlin.ranges.CharRange;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

public abstract class KeyCatalog {

    /**
     * Code 0 marks "no key"; removeUnselected filters on this code.
     */
    public static final KeyItem UNSELECTED = new KeyItem("不选择", 0);

    /**
     * Generic modifiers that are not tied to a side.
     */
    public static final List modifierKeys = ArraysKt.asList(new KeyItem[]{
            new KeyItem("Ctrl", 17),
            new KeyItem("Alt", 18),
            new KeyItem("Shift", 16),
            new KeyItem("Win", 91)
    });

    public static final List sideModifierKeys = ArraysKt.asList(new KeyItem[]{
            new KeyItem("左 Ctrl", 162),
            new KeyItem("右 Ctrl", 163),
            new KeyItem("左 Alt", 164),
            new KeyItem("右 Alt", 165),
            new KeyItem("左 Shift", 160),
            new KeyItem("右 Shift", 161),
            new KeyItem("右 Win", 92)
    });

    /**
     * Main key list, assigned once at the end of the static block.
     */
    public static final List allKeys;

    static {
        // 10 is only an initial capacity hint; the builder grows as each group is appended.
        List keys = CollectionsKt.createListBuilder(10);
        // Letters use their own char value as the code: 'A' gives 65 and 'Z' gives 90, for 26
        // entries.
        CharProgression alphabet = new CharRange('A', 'Z');
        int alphabetSize = CollectionsKt.collectionSizeOrDefault(alphabet, 10);
        ArrayList alphabetItems = new ArrayList(alphabetSize);
        Iterator iterator = alphabet.iterator();
        while (true) {
            CharIterator alphabetIterator = (CharIterator) iterator;
            if (!alphabetIterator.hasNext()) {
                break;
            }
            char letter = alphabetIterator.nextChar();
            String label = String.valueOf(letter);
            alphabetItems.add(new KeyItem(label, letter));
        }
        keys.addAll(alphabetItems);
        // Digits work the same way: '0' gives 48 and '9' gives 57, for 10 entries.
        CharProgression digits = new CharRange('0', '9');
        int digitsSize = CollectionsKt.collectionSizeOrDefault(digits, 10);
        ArrayList digitItems = new ArrayList(digitsSize);
        Iterator digitsIterator = digits.iterator();
        while (true) {
            CharIterator digitIterator = (CharIterator) digitsIterator;
            if (!digitIterator.hasNext()) {
                break;
            }
            char digit = digitIterator.nextChar();
            String digitLabel = String.valueOf(digit);
            digitItems.add(new KeyItem(digitLabel, digit));
        }
        keys.addAll(digitItems);
        // F1 to F24 map to number + 111, so F1 gives 112 and F24 gives 135.
        IntProgression functionNumbers = new IntRange(1, 24);
        int functionCount = CollectionsKt.collectionSizeOrDefault(functionNumbers, 10);
        ArrayList functionItems = new ArrayList(functionCount);
        Iterator functionIterator = functionNumbers.iterator();
        while (true) {
            IntIterator functionNumberIterator = (IntIterator) functionIterator;
            if (!functionNumberIterator.hasNext()) {
                break;
            }
            int number = functionNumberIterator.nextInt();
            String functionLabel = "F" + number;
            // Any number outside 1..24 would throw IllegalArgumentException; with this range the
            // check always passes.
            if (1 > number || number >= 25) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            int keyCode = number + 111;
            functionItems.add(new KeyItem(functionLabel, keyCode));
        }
        keys.addAll(functionItems);
        // The remaining keys keep this list order, which is display order and not sorted by code;
        // for example, 183 comes before 182.
        keys.addAll(ArraysKt.asList(new KeyItem[]{
                new KeyItem("Tab", 9),
                new KeyItem("Enter", 13),
                new KeyItem("Esc", 27),
                new KeyItem("Space", 32),
                new KeyItem("Backspace", 8),
                new KeyItem("Delete", 46),
                new KeyItem("Insert", 45),
                new KeyItem("Left", 37),
                new KeyItem("Up", 38),
                new KeyItem("Right", 39),
                new KeyItem("Down", 40),
                new KeyItem("Home", 36),
                new KeyItem("End", 35),
                new KeyItem("Page Up", 33),
                new KeyItem("Page Down", 34),
                new KeyItem("Caps Lock", 20),
                new KeyItem("Num Lock", 144),
                new KeyItem("Scroll Lock", 145),
                new KeyItem("Pause", 19),
                new KeyItem("Print Screen", 44),
                new KeyItem("右键菜单", 93),
                new KeyItem("小键盘 0", 96),
                new KeyItem("小键盘 1", 97),
                new KeyItem("小键盘 2", 98),
                new KeyItem("小键盘 3", 99),
                new KeyItem("小键盘 4", 100),
                new KeyItem("小键盘 5", 101),
                new KeyItem("小键盘 6", 102),
                new KeyItem("小键盘 7", 103),
                new KeyItem("小键盘 8", 104),
                new KeyItem("小键盘 9", 105),
                new KeyItem("小键盘 *", 106),
                new KeyItem("小键盘 +", 107),
                new KeyItem("小键盘分隔符", 108),
                new KeyItem("小键盘 -", 109),
                new KeyItem("小键盘 .", 110),
                new KeyItem("小键盘 /", 111),
                new KeyItem(";", 186),
                new KeyItem("=", 187),
                new KeyItem(",", 188),
                new KeyItem("-", 189),
                new KeyItem(".", 190),
                new KeyItem("/", 191),
                new KeyItem("`", 192),
                new KeyItem("[", 219),
                new KeyItem("\\", 220),
                new KeyItem("]", 221),
                new KeyItem("'", 222),
                new KeyItem("Intl \\ / <", 226),
                new KeyItem("浏览器后退", 166),
                new KeyItem("浏览器前进", 167),
                new KeyItem("浏览器刷新", 168),
                new KeyItem("浏览器停止", 169),
                new KeyItem("浏览器搜索", 170),
                new KeyItem("浏览器收藏", 171),
                new KeyItem("浏览器主页", 172),
                new KeyItem("音量静音", 173),
                new KeyItem("音量减", 174),
                new KeyItem("音量加", 175),
                new KeyItem("媒体下一首", 176),
                new KeyItem("媒体上一首", 177),
                new KeyItem("媒体停止", 178),
                new KeyItem("媒体播放/暂停", 179),
                new KeyItem("邮件", 180),
                new KeyItem("媒体选择", 181),
                new KeyItem("计算器", 183),
                new KeyItem("资源管理器", 182)
        }));
        // build checks that the list may still change and makes it read-only; with nothing added it
        // gives the shared empty list.
        allKeys = CollectionsKt.build(keys);
    }

    /**
     * Order is generic modifiers, then side modifiers, then allKeys; plus returns a new list.
     */
    public static final List combinedKeys = CollectionsKt.plus(
            CollectionsKt.plus(modifierKeys, sideModifierKeys), allKeys);

    /**
     * Putting UNSELECTED at index 0 shifts every combinedKeys index up by one.
     */
    public static final List selectableKeys = CollectionsKt.plus(
            CollectionsKt.listOf(UNSELECTED), combinedKeys);

    /**
     * Expects boxed numbers, not KeyItems; each element is cast to Number, so any other type
     * throws ClassCastException. Returns a new list with every code except 0, keeping order and
     * duplicates and leaving the input untouched. Example: [0, 17, 65, 0] gives [17, 65].
     */
    public static ArrayList removeUnselected(ArrayList keys) {
        ArrayList result = new ArrayList();
        int size = keys.size();
        int index = 0;
        // size is read once, so the loop assumes keys does not change during the scan.
        while (index < size) {
            Object item = keys.get(index);
            index++;
            if (((Number) item).intValue() != UNSELECTED.virtualKey) {
                result.add(item);
            }
        }
        return result;
    }
}
