package branobex.tools;

import java.util.Iterator;

/**
 * An iterator over a resource that must be released once the caller is done with it.
 */
public interface CloseableIterator<T> extends Iterator<T> {

    /**
     * Releases the resource behind the iterator.
     */
    void close();
}
