package com.beldetia.util.concurrent;

import java.util.Iterator;

/**
 * The {@link Processor} is a caching implementation of the {@link Iterator} interface, which
 * executes a number of pre-specified worker tasks to prepare the returned result
 * collection. The elements of the processed collection are read - and optionally
 * prefetched internally - through its iterator interface.
 *
 * @param <O>
 *            the type of results produced by the processor
 * @see Worker
 */
public class Processor<I, O> implements Iterator<O> {

    /**
     * Used as both the prefetch buffer size and the result queue capacity when there are several
     * workers.
     */
    public static final int DEFAULT_CACHE_SIZE = 1000;

    private final Strategy<O> strategy;

    /**
     * Creates a new <code>Processor</code> instance which uses the given
     * workers to process incoming objects from the iterator <code>iterator</code>
     * using the default cache size.
     */
    public Processor(final Iterator<I> iterator, final Worker<I, O>... workers) {
        this(iterator, DEFAULT_CACHE_SIZE, workers);
    }

    /**
     * Creates a new <code>Processor</code> instance which uses the given
     * workers to process incoming objects from the iterator
     * <code>iterator</code> using a separate thread to prefetch up to
     * <code>cacheSize</code> results.
     *
     * @param iterator the wrapped iterator which provides input
     * @param cacheSize
     *            the limit of results which could be prefetched before their
     *            actual request via the <code>next()</code> method
     * @param workers a number of
     *            <code>Worker</code> instances which can be used for the actual
     *            processing
     * @throws IllegalArgumentException
     *             if workers is empty
     * @throws IllegalArgumentException
     *             if the <code>cacheSize</code> is less than 1
     */
    public Processor(final Iterator<I> iterator, final int cacheSize, Worker<I, O>... workers) {
        if (workers.length == 0) {
            throw new IllegalArgumentException("No workers specified.");
        }
        // More than one worker uses the threaded strategy; one worker runs on the calling thread,
        // and cacheSize is then neither used nor checked.
        if (workers.length > 1) {
            strategy = new MultiThreadStrategy<I, O>(iterator, cacheSize, workers);
        } else {
            strategy = new SingleThreadStrategy<I, O>(iterator, workers[0]);
        }
    }

    /**
     * Provides with the possibility of cancelling the task. Overriding
     * <code>hasNext()</code> does not ensure that this iterator is closed.
     * Instead, call this method if cancelling the iteration has been triggered.
     */
    public void cancel() {
        // Stops the reader and waits for the writer thread; after this hasNext() returns false.
        strategy.close();
    }

    @Override
    public boolean hasNext() {
        return strategy.hasNext();
    }

    @Override
    public O next() {
        return strategy.next();
    }

    /**
     * Calling this method is optional.
     * The <code>Processor</code> calls this method automatically when it is unreachable.
     *
     * @throws Throwable the <code>Exception</code> raised by this method will be ignored
     */
    @Override
    protected void finalize() throws Throwable {
        // Cancels when the processor is collected, so background threads do not stay blocked on a
        // dropped processor; cancelling again is not guarded.
        cancel();
        super.finalize();
    }

    @Override
    public void remove() {
        strategy.remove();
    }

}
