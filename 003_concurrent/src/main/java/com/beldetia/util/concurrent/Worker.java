package com.beldetia.util.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

/**
 * An abstract worker implementation to easily implement task performed by any {@link Processor}.
 *
 * @param <IT> the type of input object
 * @param <OT> the type of processed object
 */
public abstract class Worker<IT, OT> implements Callable<OT> {
    private IT input = null;
    private BlockingQueue<Worker<IT, OT>> returnQueue = null;
    private boolean prepared = false;

    /**
     * The actual implementation of the worker task. This abstract method have to be implemented by
     * every worker and return the processed object based on the specified input object.
     *
     * @param input the object to process
     * @return the processed object
     */
    public abstract OT process(IT input);

    /**
     * Returns the processed object based on the input object set by {@link #prepare prepare}. If
     * {@code prepare} has not been called before this method call the worker is not prepared and
     * an {@code IllegalStateException} is thrown.
     *
     * @return the processed object based on the input object set by {@code prepare}
     * @exception IllegalStateException if {@code prepare} of this instance has not been called
     *         before this method call
     */
    @Override
    public final OT call() throws Exception {
        if (!prepared) {
            throw new IllegalStateException("Worker has not been prepared.");
        }
        // Clearing the flag first means each prepare allows exactly one call, even if process
        // throws.
        prepared = false;
        try {
            return process(input);
        } finally {
            // The worker returns itself even when process fails. Otherwise the dispatcher would
            // wait forever for an idle worker.
            if (returnQueue != null) {
                returnQueue.add(this);
            }
        }
    }

    /**
     * Set the input object and the return queue for this worker. If the return queue is not
     * {@code null}, every time when the {@code call} method of this instance completes this
     * worker will return itself to the specified queue.
     *
     * @param input the object to process
     * @param returnQueue the return queue
     * @return this worker
     */
    public Worker<IT, OT> prepare(IT input, BlockingQueue<Worker<IT, OT>> returnQueue) {
        // Must not be called while a call is running, because the input is stored in plain fields.
        this.input = input;
        this.returnQueue = returnQueue;
        prepared = true;
        return this;
    }
}
