/*
 * Iterates over the results of applying workers to each element of a source iterator. It delegates
 * to a strategy picked at construction: one worker runs in the caller's thread, and two or more
 * run concurrently. cancel closes the strategy, and finalization calls cancel as a fallback.
 */
package com.beldetia.util.concurrent;

import java.util.Iterator;

public class Processor<IT, OT> implements Iterator<OT> {

	/**
	 * Used as the cache size by the constructor that takes none.
	 */
	public static final int DEFAULT_CACHE_SIZE = 1000;

	private final Strategy<OT> strategy;

	@SuppressWarnings("unchecked")
	public Processor(final Iterator<IT> iterator, final Worker<IT, OT>... workers) {
		this(iterator, DEFAULT_CACHE_SIZE, workers);
	}

	@SuppressWarnings("unchecked")
	public Processor(final Iterator<IT> iterator, final int cacheSize,
			final Worker<IT, OT>... workers) {
		if (workers.length == 0) {
			throw new IllegalArgumentException("No workers specified.");
		}
		if (workers.length > 1) {
			this.strategy = new MultiThreadStrategy<IT, OT>(iterator, cacheSize, workers);
		} else {
			this.strategy = new SingleThreadStrategy<IT, OT>(iterator, workers[0]);
		}
	}

	@Override
	public boolean hasNext() {
		return strategy.hasNext();
	}

	@Override
	public OT next() {
		return strategy.next();
	}

	@Override
	public void remove() {
		strategy.remove();
	}

	/**
	 * After this, hasNext returns false.
	 */
	public void cancel() {
		strategy.close();
	}

	@Override
	protected void finalize() throws Throwable {
		cancel();
		super.finalize();
	}
}
