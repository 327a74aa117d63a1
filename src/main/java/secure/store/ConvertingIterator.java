package secure.store;

import functions.Callback;

import java.util.Iterator;

import text.search.MatchRangeIterator;

/**
 * Applies the mapping function in spec.prefs to each source item. Removal is unsupported.
 */
public final class ConvertingIterator implements Iterator {
    public final SecureKeyStore spec;
    public final Iterator inner;

    public ConvertingIterator(SecureKeyStore spec) {
        this.spec = spec;
        SecureKeyStore alias = (SecureKeyStore) spec.alias;
        // The source depends on the nested spec's mode: 0 filters, 1 maps, and any other value
        // uses MatchRangeIterator.
        switch (alias.mode) {
            case 0:
                this.inner = new FilterIterator(alias);
                return;
            case 1:
                this.inner = new ConvertingIterator(alias);
                return;
            default:
                this.inner = new MatchRangeIterator(alias);
                return;
        }
    }

    @Override
    public final boolean hasNext() {
        return this.inner.hasNext();
    }

    @Override
    public final Object next() {
        Object next = this.inner.next();
        return ((Callback) this.spec.prefs).invoke(next);
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
