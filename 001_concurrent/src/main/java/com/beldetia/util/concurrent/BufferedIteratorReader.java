package com.beldetia.util.concurrent;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class reads data on a separate thread and buffers them for a fixed amount.
 *
 */
class BufferedIteratorReader<T> {

    private static final int WAIT_TIME = 100;
    private static final String DATA_READ_INTERRUPTED = "Data reading has been interrupted.";
    
    private static final Logger LOGGER = Logger.getLogger(BufferedIteratorReader.class.getName());

    private final Iterator<T> iterator;
    private final BlockingQueue<T> buffer;
    private final BlockingQueue<T> ready;

    private final int minBatch;
    private final int cacheSize;

    /**
     * Volatile because the reader thread polls it while stop() sets it from another thread.
     */
    private volatile boolean stopped = false;

    /** holds what the source iterator threw, until the strategy takes it */
    private volatile RuntimeException error = null;

    private final Thread readerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                readLoop();
            } catch (InterruptedException e) {
                LOGGER.log(Level.WARNING, DATA_READ_INTERRUPTED, e);
            } catch (RuntimeException e) {
                // The elements read before the source failed are still handed on.
                error = e;
                flush();
            }
        }
    });

    BufferedIteratorReader(final Iterator<T> iterator, final int minBatch, final int cacheSize) {
        this.iterator = iterator;
        this.minBatch = minBatch;
        this.cacheSize = cacheSize;
        // Both queues hold max(minBatch, cacheSize) elements, so a full batch of minBatch always
        // fits even when cacheSize is smaller; e.g. minBatch 4, cacheSize 2 gives capacity 4.
        buffer = new LinkedBlockingQueue<T>(Math.max(minBatch, cacheSize));
        ready = new LinkedBlockingQueue<T>(Math.max(minBatch, cacheSize));
    }

    /**
     * Starts reading data.
     */
    void start() {
        readerThread.start();
    }

    /**
     * Stops reading data even if source iterator has not reached its end.
     */
    synchronized void stop() {
        stopped = true;
        try {
            // Blocks until readLoop sees stopped and exits; an offer in progress may delay this by
            // up to WAIT_TIME.
            readerThread.join();
        } catch (InterruptedException e) {
            LOGGER.log(Level.WARNING, DATA_READ_INTERRUPTED, e);
        }
    }

    /**
     * @return <code>true</code> if this reader still holds data obtained from the source iterator.
     */
    boolean hasPending() {
        // The reader counts as pending while its thread runs, even with ready empty, because more
        // elements may still arrive.
        return readerThread.isAlive() || !ready.isEmpty();
    }

    /**
     * @return <code>true</code> if this reader has been stopped explicitly calling {@link #stop()}.
     */
    synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * Transfers up to <code>maxElements</code> elements from the {@link #ready} buffer to the
     * specified collection.
     * @see BlockingQueue#drainTo(Collection, int)
     * @param collection the place to put the elements
     * @param maxElements amount of elements to drain
     * @return the amount of elements actually transferred
     */
    int drainTo(final Collection<T> collection, final int maxElements) {
        return ready.drainTo(collection, maxElements);
    }

    /**
     * @return the exception the source iterator threw, once, or <code>null</code>
     */
    RuntimeException takeError() {
        final RuntimeException e = error;
        error = null;
        return e;
    }

    /**
     * @return the configured cache size
     */
    int getCacheSize() {
        return cacheSize;
    }

    /**
     * Reads data from the source iterator by the configured rate.
     * @throws InterruptedException if the current thread was interrupted while reading
     */
    private void readLoop() throws InterruptedException {
        while (!stopped && iterator.hasNext()) {
            // read one from the iterator and put it to the buffer
            readStep();
            // move all buffered data to the ready buffer if both buffers have enough space
            transfer();
        }
        // move all remaining data from the buffer to the ready buffer
        flush();
    }

    /**
     * Read one element if the buffer is not full; wait shortly otherwise.
     * @throws InterruptedException if the current thread was interrupted while reading
     */
    private void readStep() throws InterruptedException {
        if (buffer.remainingCapacity() > 0) {
            readOne();
        } else {
            // When the buffer is full nothing is read; this sleep keeps the loop from spinning
            // while transfer() waits for room in ready.
            Thread.sleep(WAIT_TIME);
        }
    }

    /**
     * Read one element from the source iterator and put it to the local buffer.
     * @throws InterruptedException if the current thread was interrupted while reading
     */
    private void readOne() throws InterruptedException {
        T t = iterator.next();
        // The element has already been taken from the iterator, so it is retried rather than
        // dropped until it fits or the reader is stopped.
        while (!stopped && !buffer.offer(t, WAIT_TIME, TimeUnit.MILLISECONDS)) {
            Thread.sleep(WAIT_TIME);
        }
    }

    /**
     * Transfers all elements from the local {@link #buffer} to the {@link #ready} buffer
     * if both buffers have enough space.
     */
    private void transfer() {
        // Moves data only in whole batches of at least minBatch, and only when ready can take the
        // whole buffer, so drainTo never stops partway and leaves ready half-filled.
        if (buffer.size() < minBatch || buffer.size() > ready.remainingCapacity()) {
            return;
        }
        buffer.drainTo(ready);
    }

    /**
     * Transfers all elements from the local {@link #buffer} to the {@link #ready} buffer,
     * retrying until the local buffer is empty or this reader is stopped.
     */
    private void flush() {
        // Drains only as much as ready can take at the moment; the loop spins until the writer
        // frees space or stop() sets stopped.
        while (!stopped && !buffer.isEmpty()) {
            buffer.drainTo(ready, ready.remainingCapacity());
        }
    }

}
