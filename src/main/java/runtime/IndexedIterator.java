package runtime;

import java.util.Iterator;
import java.util.List;

/** The iterator of a Kotlin list, made by the shrinker into a class with a kind; it walks the list. */
public final class IndexedIterator implements Iterator<Object> {
    private final Iterator<?> iterator;

    public IndexedIterator(int kind, List list) {
        this.iterator = list.iterator();
    }

    @Override
    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public Object next() {
        return this.iterator.next();
    }
}
