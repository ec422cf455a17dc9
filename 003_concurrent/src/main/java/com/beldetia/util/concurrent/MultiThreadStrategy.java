/*
 * Runs a source iterator through a pool of workers on background threads and returns their results
 * in source order. A feeder thread batches source items into inputBuffer; a dispatcher thread
 * gives each item to an idle worker, submits it to a cached pool and queues its future in
 * futureQueue. The consuming thread takes those futures one at a time through hasNext and next.
 * Both background loops check the volatile closed flag on each pass.
 */
package com.beldetia.util.concurrent;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class MultiThreadStrategy<IT, OT> implements Strategy<OT> {
    /**
     * Items reach inputBuffer in batches: the private buffer is moved only once it holds at least
     * workerCount items and all of them fit, so with 4 workers they pass on four or more at a
     * time.
     */
    private final Runnable feeder = new Runnable() {
        @Override
        public void run() {
            try {
                BlockingQueue<IT> buffer =
                        new LinkedBlockingQueue<IT>(Math.max(workerCount, cacheSize));
                try {
                    while (!closed && source.hasNext()) {
                        if (buffer.remainingCapacity() > 0) {
                            IT item = source.next();
                            // Retries every 100 ms until the item is accepted or closed is set, so
                            // an item already taken from the source is kept.
                            while (!closed && !buffer.offer(item, 100L, TimeUnit.MILLISECONDS)) {
                                Thread.sleep(100L);
                            }
                        } else {
                            Thread.sleep(100L);
                        }
                        if (buffer.size() >= workerCount && buffer.size() <= inputBuffer.remainingCapacity()) {
                            buffer.drainTo(inputBuffer);
                        }
                    }
                } catch (RuntimeException e) {
                    // The source failed: what it gave before is still flushed, and its exception
                    // follows.
                    sourceFailure = e;
                }
                // Flushes what remains after the source ends or fails, no more per pass than
                // inputBuffer's free space.
                while (!closed && !buffer.isEmpty()) {
                    buffer.drainTo(inputBuffer, inputBuffer.remainingCapacity());
                }
            } catch (InterruptedException ie) {
                // ignore
            }
        }
    };

    /**
     * Futures enter futureQueue in the order items were taken, so results come back in source
     * order even when workers finish out of order.
     */
    private final Runnable dispatcher = new Runnable() {
        @Override
        public void run() {
            List<IT> buffer = new LinkedList<IT>();
            try {
                while (!closed && (feederThread.isAlive() || !inputBuffer.isEmpty())) {
                    if (inputBuffer.drainTo(buffer, cacheSize) > 0) {
                        while (!closed && !buffer.isEmpty()) {
                            IT input = buffer.remove(0);
                            // Blocks until a worker is free; each worker returns itself to
                            // idleWorkers when its call ends, so at most workerCount items run at
                            // once.
                            Worker<IT, OT> worker = idleWorkers.take();
                            worker.prepare(input, idleWorkers);
                            Future<OT> future = executor.submit(worker);
                            while (!closed && !futureQueue.offer(future, 100L, TimeUnit.MILLISECONDS)) {
                                Thread.sleep(100L);
                            }
                        }
                    } else {
                        Thread.sleep(100L);
                    }
                }
            } catch (InterruptedException e) {
                // ignore
            } finally {
                // Already submitted tasks still complete; advance treats this thread's end as the
                // sign that no more futures will arrive.
                executor.shutdown();
            }
        }
    };

    private final BlockingQueue<IT> inputBuffer;
    private final BlockingQueue<Future<OT>> futureQueue;
    private final int workerCount;
    private final int cacheSize;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Thread feederThread = new Thread(feeder);
    private final Thread dispatcherThread = new Thread(dispatcher);
    private final BlockingQueue<Worker<IT, OT>> idleWorkers;
    private final Iterator<IT> source;
    /**
     * Lookahead state used only by the consuming thread: fetched means an answer is cached,
     * hasResult whether it holds an element or a failure to throw.
     */
    private OT result = null;
    private boolean fetched = false;
    private boolean hasResult = false;
    private boolean started = false;
    private volatile boolean closed = false;
    private RuntimeException failure = null;
    /**
     * Set by the feeder thread, read and cleared by advance once the dispatcher has ended and no
     * futures remain.
     */
    private volatile RuntimeException sourceFailure = null;

    /**
     * Both queues are bounded by the larger of worker count and cache size: 3 workers with cache
     * 1000 give 1000, 8 workers with cache 5 give 8.
     */
    MultiThreadStrategy(Iterator<IT> source, int cacheSize, Worker<IT, OT>... workers)
            throws IllegalArgumentException {
        if (cacheSize < 1) {
            throw new IllegalArgumentException("Cache size must be positive.");
        }
        if (workers.length < 2) {
            throw new IllegalArgumentException("At least two worker is required. Consider using SingleThreadStrategy for single thread processing.");
        }
        this.source = source;
        this.workerCount = workers.length;
        this.cacheSize = cacheSize;
        idleWorkers = new ArrayBlockingQueue<Worker<IT, OT>>(workerCount);
        idleWorkers.addAll(Arrays.asList(workers));
        inputBuffer = new LinkedBlockingQueue<IT>(Math.max(workerCount, cacheSize));
        futureQueue = new LinkedBlockingQueue<Future<OT>>(Math.max(workerCount, cacheSize));
    }

    /**
     * Starts both threads on the first call, then waits for the next future, polling every 100 ms
     * while the dispatcher runs and checking once more after it ends. A failure is stored with
     * hasResult left true, so hasNext still reports an element and next throws it.
     */
    private void advance() {
        if (!started) {
            started = true;
            feederThread.start();
            dispatcherThread.start();
        }
        try {
            hasResult = true;
            while (dispatcherThread.isAlive()) {
                if (!futureQueue.isEmpty()) {
                    result = futureQueue.remove().get();
                    return;
                }
                Thread.sleep(100L);
            }
            if (!futureQueue.isEmpty()) {
                result = futureQueue.remove().get();
            } else if (sourceFailure != null) {
                // The source's exception is thrown by next in place of one last element.
                failure = sourceFailure;
                sourceFailure = null;
            } else {
                hasResult = false;
            }
        } catch (InterruptedException e) {
            // The interrupt is kept for the caller, and next throws in place of a result.
            Thread.currentThread().interrupt();
            failure = new RuntimeException("Data processing has been interrupted.", e);
        } catch (ExecutionException e) {
            // A RuntimeException from a worker is rethrown, later, from next; any other cause is
            // wrapped in one.
            if (e.getCause() instanceof RuntimeException) {
                failure = (RuntimeException)e.getCause();
            } else {
                failure = new RuntimeException("Data processing failed.", e.getCause());
            }
        } finally {
            // Set even on failure, so a later hasNext answers from the cache instead of waiting
            // for another future.
            fetched = true;
        }
    }

    @Override
    public boolean hasNext() {
        if (closed) {
            return false;
        }
        if (!fetched) {
            advance();
        }
        return hasResult;
    }

    @Override
    public OT next() {
        if (closed || !hasNext()) {
            throw new NoSuchElementException("No more elements.");
        }
        // Clears the lookahead so the following hasNext fetches again.
        fetched = false;
        if (failure != null) {
            RuntimeException e = failure;
            failure = null;
            throw e;
        }
        return result;
    }

    @Override
    public void remove() throws UnsupportedOperationException {
        if (closed) {
            throw new NoSuchElementException("No more elements.");
        }
        throw new UnsupportedOperationException("Remove is not supported");
    }

    /**
     * Waits for both threads after setting closed; join returns at once for a thread never
     * started.
     */
    @Override
    public void close() {
        closed = true;
        try {
            feederThread.join();
        } catch (InterruptedException e) {
            // ignore
        }
        try {
            dispatcherThread.join();
        } catch (InterruptedException e) {
            // ignore
        }
    }
}
