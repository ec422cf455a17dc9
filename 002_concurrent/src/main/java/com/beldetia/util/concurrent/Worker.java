/*
 * Base for a task that maps one input to one output; prepare stores the input and the pool to
 * return to, and call runs process once per prepare.
 */
package com.beldetia.util.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

public abstract class Worker<IT, OT> implements Callable<OT> {

	private IT input = null;
	private BlockingQueue<Worker<IT, OT>> pool = null;
	private boolean prepared = false;

	@Override
	public final OT call() throws Exception {
		if (!prepared) {
			throw new IllegalStateException("Worker has not been prepared.");
		}
		// Cleared before processing, so a second call without a new prepare fails.
		prepared = false;
		try {
			return process(input);
		} finally {
			// Done in finally so that a worker whose process throws still goes back to the pool.
			if (pool != null) {
				pool.add(this);
			}
		}
	}

	public abstract OT process(IT input);

	public Worker<IT, OT> prepare(IT input, BlockingQueue<Worker<IT, OT>> pool) {
		this.input = input;
		this.pool = pool;
		prepared = true;
		return this;
	}
}
