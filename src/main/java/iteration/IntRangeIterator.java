package iteration;

/** kotlin.ranges.IntProgressionIterator under another package; see app.range.IntProgressionIterator. */
public final class IntRangeIterator implements java.util.Iterator<Integer> {
    private int next;
    private final int last;
    public boolean hasNext;

    public IntRangeIterator(int first, int last) {
        this.next = first;
        this.last = last;
        this.hasNext = first <= last;
    }

    @Override
    public boolean hasNext() {
        return this.hasNext;
    }

    public int nextInt() {
        if (!this.hasNext) {
            throw new java.util.NoSuchElementException();
        }
        int value = this.next++;
        this.hasNext = value < this.last;
        return value;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
