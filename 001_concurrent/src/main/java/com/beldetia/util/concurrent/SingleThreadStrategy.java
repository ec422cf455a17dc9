package com.beldetia.util.concurrent;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The {@link SingleThreadStrategy} is an iterator which apply a single worker to handle data coming
 * from a data iterator. This class is only a wrapper around a worker, and does not spawn any
 * additional threads.
 *
 * @param <I>
 *            the type of source data
 * @param <O>
 *            the type of result data
 */
class SingleThreadStrategy<I, O> implements Strategy<O> {
	
	private static final String NO_MORE_ELEMENTS = "No more elements.";
    private final Iterator<I> iterator;
    private final Worker<I, O> worker;
    private boolean closed = false;

    SingleThreadStrategy(final Iterator<I> iterator,
                                final Worker<I, O> worker) {
        this.iterator = iterator;
        this.worker = worker;
    }

    @Override
    public boolean hasNext() {
        // Closing only hides further elements; the source iterator is not touched.
        return !closed && iterator.hasNext();
    }

    @Override
    public O next() {
        if (closed) {
            throw new NoSuchElementException(NO_MORE_ELEMENTS);
        }
        // Processing runs on the caller's thread for each next(), with no prefetch or buffering.
        return worker.process(iterator.next());
    }

    @Override
    public void remove() {
        if (closed) {
            throw new NoSuchElementException(NO_MORE_ELEMENTS);
        }
        // Removal goes to the source iterator, unlike the multithreaded strategy, which does not
        // support it.
        iterator.remove();
    }

    @Override
    public void close() {
        closed = true;
    }

}
