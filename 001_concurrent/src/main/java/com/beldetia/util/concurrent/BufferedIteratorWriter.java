/*
 * Runs one thread that moves elements from the reader to the workers and publishes each job's
 * future on the shared result queue, in the order the inputs were taken. Each step drains up to
 * the reader's cache size into a pending list. Each input is given to an idle worker, which is
 * submitted to the pool, and its future is offered to the result queue. The loop ends once the
 * reader is stopped or holds nothing more, and the pool is then shut down.
 */
package com.beldetia.util.concurrent;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles buffered data coming from an iterator. It waits on the buffered iterator
 * for elements, processes them and forwards to a result queue shared with an iterator one can
 * read them.
 * 
 *
 */
public class BufferedIteratorWriter<I, O> {

    private static final int WAIT_TIME = 100;
    private static final String DATA_WRITE_INTERRUPTED = "Data writing has been interrupted.";
    
    private static final Logger LOGGER = Logger.getLogger(BufferedIteratorWriter.class.getName());
    
    /**
     * Cached pool threads are created on demand, but running tasks never exceed the worker count,
     * because each task needs an idle worker.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final BufferedIteratorReader<I> reader;

    private Future<O> lastFuture;

    private List<I> pending = new LinkedList<I>();

    private final BlockingQueue<Worker<I, O>> idleWorkers;

    private final BlockingQueue<Future<O>> resultQueue;

    private final Thread writerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                writeLoop();
            } catch (InterruptedException e) {
                LOGGER.log(Level.WARNING, DATA_WRITE_INTERRUPTED, e);
            } finally {
                // In finally, so the pool is shut down whether the loop ends normally or is
                // interrupted; tasks already submitted still run.
                executor.shutdown();
            }
        }
    });

    BufferedIteratorWriter(final BufferedIteratorReader<I> reader,
                                  final BlockingQueue<Future<O>> resultQueue,
                                  final Worker<I, O>... workers) {
        this.reader = reader;
        // Capacity equals the worker count, so every worker fits, including those a worker's
        // call() puts back.
        idleWorkers = new ArrayBlockingQueue<Worker<I, O>>(workers.length);
        idleWorkers.addAll(Arrays.asList(workers));
        this.resultQueue = resultQueue;
    }

    void start() {
        writerThread.start();
    }

    boolean isAlive() {
        return writerThread.isAlive();
    }

    void join() {
        try {
            writerThread.join();
        } catch (InterruptedException e) {
            LOGGER.log(Level.WARNING, DATA_WRITE_INTERRUPTED, e);
        }
    }

    /**
     * @throws InterruptedException if the current thread was interrupted while reading
     */
    private void writeLoop() throws InterruptedException {
        // hasPending stays true while the reader thread lives or its ready queue holds data, so
        // the last elements are still drained.
        while (!reader.isStopped() && reader.hasPending()) {
            // get elements from the reader and process them on another thread
            writeStep();
        }
    }

    /**
     * @throws InterruptedException if the current thread was interrupted while reading
     */
    private void writeStep() throws InterruptedException {
        // Zero drained means nothing is ready yet, so the thread sleeps 100 ms rather than
        // spinning.
        if (reader.drainTo(pending, reader.getCacheSize()) > 0) {
            submitAll();
        } else {
            Thread.sleep(WAIT_TIME);
        }
    }

    private void submitAll() throws InterruptedException {
        while (!reader.isStopped() && !pending.isEmpty()) {
            lastFuture = executor.submit(prepareWorker());
            offerResult();
        }
    }

    private Worker<I, O> prepareWorker() throws InterruptedException {
        I input = pending.remove(0);
        // Blocks until a finished worker puts itself back, which bounds the number of inputs in
        // flight.
        Worker<I, O> worker = idleWorkers.take();
        worker.prepare(input, idleWorkers);
        return worker;
    }

    private void offerResult() throws InterruptedException {
        // Retries every 100 ms while the queue is full; once the reader is stopped, the wait ends
        // without queuing the future.
        while (!reader.isStopped() && !resultQueue.offer(lastFuture, WAIT_TIME, TimeUnit.MILLISECONDS)) {
            Thread.sleep(WAIT_TIME);
        }
    }

}
