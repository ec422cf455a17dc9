package com.beldetia.util.concurrent;

import java.util.Iterator;

/**
 * A processor utility class to support multi-threaded processing of objects in an iterator.
 *
 * @param <IT> the type of input objects
 * @param <OT> the type of processed objects
 */
public class Processor<IT, OT> implements Iterator<OT> {
    /**
     * Default capacity for the internal input and result queues used by the multi-threaded
     * strategy.
     */
    public static final int DEFAULT_CACHE_SIZE = 1000;

    private final Strategy<OT> strategy;

    /**
     * Create processor for processing objects from the specified iterator using the provided
     * workers. If more than one worker is specified it will use <code>MultiThreadStrategy</code>
     * otherwise it will handle the processing in the same thread.
     *
     * @param source the source iterator
     * @param workers list of workers
     */
    public Processor(Iterator<IT> source, Worker<IT, OT>... workers) {
        this(source, DEFAULT_CACHE_SIZE, workers);
    }

    /**
     * Create processor for processing objects from the specified iterator using the provided
     * workers. If more than one worker is specified it will use <code>MultiThreadStrategy</code>
     * otherwise it will handle the processing in the same thread. The <i>cacheSize</i> is used to
     * set the size of the worker buffer.
     *
     * @param source the source iterator
     * @param cacheSize the size of the cache
     * @param workers list of workers
     * @see MultiThreadStrategy#MultiThreadStrategy
     */
    public Processor(Iterator<IT> source, int cacheSize, Worker<IT, OT>... workers) {
        // One worker runs in the caller's thread. Two or more use background threads, and each
        // worker instance is used by at most one task at a time.
        if (workers.length == 0) {
            throw new IllegalArgumentException("No workers specified.");
        }
        if (workers.length > 1) {
            this.strategy = new MultiThreadStrategy<IT, OT>(source, cacheSize, workers);
        } else {
            this.strategy = new SingleThreadStrategy<IT, OT>(source, workers[0]);
        }
    }

    /**
     * Returns <code>true</code> if the iteration has more elements.
     *
     * @return true if the iterator has more elements
     */
    @Override
    public boolean hasNext() {
        // With several workers, the first call starts the background threads.
        return strategy.hasNext();
    }

    /**
     * Returns the next processed element in the iteration.
     *
     * @return the next element in the iteration
     * @exception java.util.NoSuchElementException iteration has no more elements
     */
    @Override
    public OT next() {
        // With several workers, this may rethrow a RuntimeException thrown by the worker for this
        // element.
        return strategy.next();
    }

    /**
     * Removal is delegated to the strategy: the multi-threaded strategy does not support it, the
     * single-threaded one invokes the <code>remove()</code> method on the underlying source
     * iterator.
     */
    @Override
    public void remove() {
        strategy.remove();
    }

    /**
     * Cancels processing. All further calls to {@link #next()} will result in a
     * {@link java.util.NoSuchElementException}.
     */
    public void cancel() {
        // Waits for the background threads to stop. A worker task that is already running is not
        // interrupted.
        strategy.close();
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases background threads if the processor is abandoned without being cancelled.
        cancel();
        super.finalize();
    }
}
