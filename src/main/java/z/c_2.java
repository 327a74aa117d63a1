package z;

import java.util.ArrayList;
import java.util.Collection;

/**
 * kotlin.collections.builders.ListBuilder under its shrunk name: b_3 is its length, c marks it
 * read-only, f() checks that it may still change, d is the shared empty list.
 */
public final class c_2 extends ArrayList {
    public static final c_2 d = new c_2(0);
    public boolean c;
    public int b_3;

    public c_2(int capacity) {
        super(capacity);
    }

    public void f() {
        if (this.c) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean addAll(Collection elements) {
        f();
        boolean changed = super.addAll(elements);
        this.b_3 = size();
        return changed;
    }
}
