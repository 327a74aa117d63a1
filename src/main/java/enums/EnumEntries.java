package enums;

import java.util.AbstractList;

/** kotlin.enums.EnumEntries as the shrinker left it in callers: an enum's constants as a list; a() is size(). */
public final class EnumEntries extends AbstractList<Object> {
    private final Object[] entries;

    public EnumEntries(Object[] entries) {
        this.entries = entries;
    }

    @Override
    public Object get(int index) {
        return this.entries[index];
    }

    @Override
    public int size() {
        return this.entries.length;
    }

    public int a() {
        return size();
    }
}
