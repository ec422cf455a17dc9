package com.beldetia.util.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

/**
 * A worker object used by processors to process input objects.
 *
 * @param <I>
 *            the type of data which the <code>Processor</code> sends to the
 *            <code>Worker</code> instances
 * @param <O>
 *            the type of data which the <code>Worker</code> instances return
 *            to the <code>Processor</code>
 */
public abstract class Worker<I, O> implements Callable<O> {

    private I input = null;
    private BlockingQueue<Worker<I, O>> returnQueue = null;
    private boolean prepared = false;

    /**
     * Processes a single input object.
     *
     * @param input the object to process
     * @return the result of processing the input object
     */
    public abstract O process(I input);

    @Override
    public final O call() {
        // Each prepare() allows exactly one call(); calling again without a new prepare() throws.
        if (!prepared) {
            throw new IllegalStateException("Worker has not been prepared.");
        }
        prepared = false;
        try {
            return process(input);
        } finally {
            // The worker goes back to its pool in finally, so a worker whose process() throws
            // still returns and the writer does not block on take().
            if (null != returnQueue) {
                returnQueue.add(this);
            }
        }
    }

    /**
     * Stores the input and the pool to rejoin after call(); a null queue means the worker is not
     * returned anywhere.
     */
    public Worker<I, O> prepare(final I input, final BlockingQueue<Worker<I, O>> returnQueue) {
        this.input = input;
        this.returnQueue = returnQueue;
        this.prepared = true;
        return this;
    }

}
