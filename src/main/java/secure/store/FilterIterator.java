package secure.store;

import functions.Callback;

import runtime.Function0Impl;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields only the source items for which the predicate in filterSpec.prefs returns true. Removal
 * is unsupported.
 */
public final class FilterIterator implements Iterator {
    public final SecureKeyStore filterSpec;
    public final Iterator inner;
    /**
     * -1 means no look-ahead done yet, 1 means nextValue holds a match, and 0 means the source is
     * exhausted.
     */
    public int state = -1;
    public Object nextValue;

 public FilterIterator(SecureKeyStore spec) {
        this.filterSpec = spec;
        SecureKeyStore alias = (SecureKeyStore) spec.alias;
        this.inner = new ConvertingIterator(alias);
    }

    public final void advance() {
        while (true) {
            if (inner.hasNext()) {
                Object item = inner.next();
                if (((Boolean) ((Callback) ((Function0Impl) filterSpec.prefs)).invoke(item)).booleanValue()) {
                    this.nextValue = item;
                    this.state = 1;
                    return;
                }
            } else {
                this.state = 0;
                return;
            }
        }
    }

    @Override
    public final boolean hasNext() {
        if (this.state == -1) {
            advance();
         }
        return this.state == 1;
     }

    @Override
    public final Object next() {
        if (this.state == -1) {
            advance();
         }
        if (this.state == 0) {
            throw new NoSuchElementException();
        }
        Object value = this.nextValue;
        // Dropping the reference and resetting to -1 makes the next call look ahead again.
        this.nextValue = null;
        this.state = -1;
        return value;
     }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
     }
}
