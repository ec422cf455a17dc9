/*
 * Runs the single worker on each element in the caller's thread as next() is called, with no
 * buffering. remove reaches the source iterator, and after close each call reports no more
 * elements.
 */
package com.beldetia.util.concurrent;

import java.util.Iterator;
import java.util.NoSuchElementException;

class SingleThreadStrategy<IT, OT> implements Strategy<OT> {

	private final Iterator<IT> iterator;
	private final Worker<IT, OT> worker;
	private boolean cancelled = false;

	SingleThreadStrategy(final Iterator<IT> iterator, final Worker<IT, OT> worker) {
		this.iterator = iterator;
		this.worker = worker;
	}

	@Override
	public boolean hasNext() {
		return !cancelled && iterator.hasNext();
	}

	@Override
	public OT next() {
		if (cancelled) {
			throw new NoSuchElementException("No more elements.");
		}
		// Exceptions from the source or the worker reach the caller directly.
		return worker.process(iterator.next());
	}

	@Override
	public void remove() {
		if (cancelled) {
			throw new NoSuchElementException("No more elements.");
		}
		iterator.remove();
	}

	@Override
	public void close() {
		cancelled = true;
	}
}
