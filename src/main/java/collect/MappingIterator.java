package collect;

import java.util.Iterator;

/** An iterator whose values are mapped from those of {@link #source}. */
public abstract class MappingIterator implements Iterator<Object> {
    public final Iterator<?> source;

    protected MappingIterator(Iterator<?> source) {
        this.source = source;
    }
}
