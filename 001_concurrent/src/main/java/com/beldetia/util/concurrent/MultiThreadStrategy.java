package com.beldetia.util.concurrent;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@link MultiThreadStrategy} is an iterator which can be used to process data from a
 * {@link BufferedIteratorReader} instance using parallel workers.
 * 
 * @param <O>
 *            the type of data returned by workers
 */
class MultiThreadStrategy<I, O> implements Strategy<O> {

    private static final String DATA_PROCESSING_INTERRUPTED = "Data processing has been interrupted.";
    private static final String DATA_PROCESSING_FAILED = "Data processing failed.";
    private static final String INVALID_CACHE_SIZE = "Cache size must be positive.";
    private static final String INVALID_WORKER_COUNT = "At least two worker is required. Consider using SingleThreadStrategy for single thread processing.";
    private static final String REMOVE_NOT_SUPPORTED = "Remove is not supported";
    private static final String NO_MORE_ELEMENTS = "No more elements.";

    private static final Logger LOGGER = Logger.getLogger(MultiThreadStrategy.class.getName());

    private static final int WAIT_TIME = 100;

    /** holds last value read from the result queue */
    private O result = null;

    /** <code>true</code> if the current round is done, i.e. {@link #result} has been collected but not yet read by the client */
    private boolean roundDone = false;

    /** <code>true</code> if the {@link #resultQueue} is or may be not empty */
    private boolean hasMore = false;

    private boolean started = false;

    private volatile boolean closed = false;

    private final BlockingQueue<Future<O>> resultQueue;

    /** holds the error that next() throws in place of the current result */
    private RuntimeException pendingError = null;

    private final BufferedIteratorReader<I> reader;
    private final BufferedIteratorWriter<I, O> writer;

    MultiThreadStrategy(final Iterator<I> iterator, final int cacheSize, Worker<I, O>... workers) {
        assertCacheSize(cacheSize);
        assertWorkers(workers.length);

        // result queue is a FIFO collection of futures
        resultQueue = new LinkedBlockingQueue<Future<O>>(Math.max(workers.length, cacheSize));

        // The worker count is the reader's minimum batch, so each batch can keep every worker
        // busy.
        reader = new BufferedIteratorReader<I>(iterator, workers.length, cacheSize);
        writer = new BufferedIteratorWriter<I, O>(reader, resultQueue, workers);
    }

    private static void assertCacheSize(final int cacheSize) {
        if (cacheSize < 1) {
            throw new IllegalArgumentException(INVALID_CACHE_SIZE);
        }
    }

    private static void assertWorkers(final int workerCount) {
        if (workerCount < 2) {
            throw new IllegalArgumentException(INVALID_WORKER_COUNT);
        }
    }

    /**
     * Starts threads and collect a result
     */
    private void advance() {
        startThreads();
        collectResults();
    }

    /**
     * Starts reader and writer threads if not started already
     */
    private void startThreads() {
        if (!started) {
            started = true;
            reader.start();
            writer.start();
        }
    }

    /**
     * Collects a result for this iteration round. A result may not be ready available when this method
     * returns.
     */
    private void collectResults() {
        try {
            collectLoop();
        } catch (InterruptedException e) {
            // The interrupt is kept for the caller, and next() throws in place of a result.
            Thread.currentThread().interrupt();
            pendingError = new RuntimeException(DATA_PROCESSING_INTERRUPTED, e);
            LOGGER.log(Level.WARNING, DATA_PROCESSING_INTERRUPTED, e);
        } catch (ExecutionException e) {
            // A runtime cause is rethrown from next() as it is, any other cause wrapped, so no
            // element yields the previous result.
            if (e.getCause() instanceof RuntimeException) {
                pendingError = (RuntimeException) e.getCause();
            } else {
                pendingError = new RuntimeException(DATA_PROCESSING_FAILED, e.getCause());
            }
            LOGGER.log(Level.INFO, DATA_PROCESSING_FAILED, e);
        } finally {
            // Marks the round done even after an error or interrupt, so hasNext() does not collect
            // again before next() is called.
            roundDone = true;
        }
    }

    private void collectLoop() throws InterruptedException, ExecutionException {
        hasMore = true;
        // Polls until a future is available or the writer has finished; after the writer ends, one
        // last check picks up a future queued just before it stopped.
        while (writer.isAlive()) {
            if (collectOne()) {
                return;
            }
            Thread.sleep(WAIT_TIME);
        }
        if (collectOne()) {
            return;
        }
        // When the writer is gone and no future remains, the iteration is over, unless the source
        // failed: its exception then takes the place of one last element.
        pendingError = reader.takeError();
        hasMore = pendingError != null;
    }

    private boolean collectOne() throws InterruptedException,
                                        ExecutionException {
        if (!resultQueue.isEmpty()) {
            // get() blocks until this task finishes, so results come back in submission order.
            result = resultQueue.remove().get();
            return true;
        }
        return false;
    }

    @Override
    public boolean hasNext() {
        if (closed) {
            return false;
        }
        if (!roundDone) {
            // only if this round is not yet executed
            advance();
        }
        // assume that threads may return something
        return hasMore;
    }

    @Override
    public O next() {
        // advance if the current round is not done yet
        if (hasNext()) {
            // step over to the next round
            roundDone = false;
            // throw a pending error if there is any
            rethrowError();
            // client always gets an object from here
            return result;
        }
        // throw a NoSuchElementException if still not advanced
        throw new NoSuchElementException(NO_MORE_ELEMENTS);
    }

    private void rethrowError() {
        if (pendingError != null) {
            RuntimeException error = pendingError;
            pendingError = null;
            // The error is cleared before it is thrown, so each failure reaches the caller once.
            throw error;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException(REMOVE_NOT_SUPPORTED);
    }

    @Override
    public void close() {
        // Stops the reader first so the writer's loop sees isStopped() and ends before join()
        // waits for it.
        reader.stop();
        writer.join();
        closed = true;
    }

}
