package i0;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The iterator of a char or int progression (kotlin.ranges.CharProgressionIterator and
 * IntProgressionIterator, merged by the shrinker): d is hasNext, a() is nextChar().
 */
public final class b_2 implements Iterator<Object> {
    private final boolean chars;
    private final int step;
    private final int last;
    private int next;
    public boolean d;

    public b_2(int first, int last, int step, boolean chars) {
        this.chars = chars;
        this.step = step;
        this.last = last;
        this.d = step > 0 ? first <= last : first >= last;
        this.next = this.d ? first : last;
    }

    @Override
    public boolean hasNext() {
        return this.d;
    }

    public int nextInt() {
        int value = this.next;
        if (value == this.last) {
            if (!this.d) {
                throw new NoSuchElementException();
            }
            this.d = false;
        } else {
            this.next += this.step;
        }
        return value;
    }

    public char a() {
        return (char) nextInt();
    }

    @Override
    public Object next() {
        return this.chars ? (Object) a() : (Object) nextInt();
    }
}
