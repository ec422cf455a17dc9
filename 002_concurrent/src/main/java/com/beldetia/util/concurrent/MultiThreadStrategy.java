/*
 * Maps a source iterator's elements through a fixed set of workers on several threads while
 * handing results back in source order. A reader thread moves elements from the iterator through a
 * local buffer into inputQueue. A writer thread takes a free worker from workerPool for each
 * element, submits it to the executor and puts the Future into outputQueue in input order. The
 * caller's hasNext and next wait on those futures one at a time. Both threads start on the first
 * hasNext or next, the cancelled flag stops their loops, and close waits for both to end.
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

	private final Runnable readerRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Elements are batched here so inputQueue is fed in runs of at least threadCount.
				// For example, with 4 workers and cacheSize 1000, this buffer and inputQueue each
				// hold up to 1000, and a run moves once 4 or more are buffered and inputQueue has
				// room for all of them.
				final BlockingQueue<IT> buffer =
						new LinkedBlockingQueue<IT>(Math.max(threadCount, cacheSize));
				try {
					while (!cancelled && iterator.hasNext()) {
						if (buffer.remainingCapacity() > 0) {
							final IT input = iterator.next();
							// The element has already been taken from the iterator, so it is
							// retried until it fits or the run is cancelled; giving up here would
							// lose it.
							while (!cancelled) {
								if (buffer.offer(input, 100, TimeUnit.MILLISECONDS)) {
									break;
								}
								Thread.sleep(100);
							}
						} else {
							Thread.sleep(100);
						}
						if (buffer.size() >= threadCount && buffer.size() <= inputQueue.remainingCapacity()) {
							buffer.drainTo(inputQueue);
						}
					}
				} catch (RuntimeException e) {
					// The source failed: what it gave before is still flushed, and its exception follows.
					sourceException = e;
				}
				// Flushes what remains in pieces no larger than inputQueue's free space, so the
				// writer gets every element before this thread ends.
				while (!cancelled && !buffer.isEmpty()) {
					buffer.drainTo(inputQueue, inputQueue.remainingCapacity());
				}
			} catch (InterruptedException e) {
				// NOPMD do nothing
			}
		}
	};

	private final Runnable writerRunnable = new Runnable() {
		@Override
		public void run() {
			final List<IT> buffer = new LinkedList<IT>();
			try {
				// The reader ends only after its final flush, so once it is dead and inputQueue is
				// empty, nothing more can arrive.
				while (!cancelled && (readerThread.isAlive() || !inputQueue.isEmpty())) {
					if (inputQueue.drainTo(buffer, cacheSize) > 0) {
						while (!cancelled && !buffer.isEmpty()) {
							final IT input = buffer.remove(0);
							// Blocks until a worker is free; each worker puts itself back after
							// its call, so at most threadCount elements are processed at once.
							final Worker<IT, OT> worker = workerPool.take();
							final Future<OT> promise = executor.submit(worker.prepare(input, workerPool));
							// Futures enter outputQueue in input order, which is what keeps
							// results in source order.
							while (!cancelled) {
								if (outputQueue.offer(promise, 100, TimeUnit.MILLISECONDS)) {
									break;
								}
								Thread.sleep(100);
							}
						}
					} else {
						Thread.sleep(100);
					}
				}
			} catch (InterruptedException e) {
				// NOPMD do nothing
			} finally {
				// Lets the pool's threads end once the submitted tasks finish.
				executor.shutdown();
			}
		}
	};

	private final int cacheSize;
	private final int threadCount;
	private OT next = null;
	private boolean prepared = false;
	private boolean hasNext = false;
	private boolean started = false;
	/**
	 * Volatile because the reader and writer threads poll it to know when to stop.
	 */
	private volatile boolean cancelled = false;
	private final BlockingQueue<IT> inputQueue;
	private final BlockingQueue<Future<OT>> outputQueue;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Thread readerThread = new Thread(readerRunnable);
	private final Thread writerThread = new Thread(writerRunnable);
	private final BlockingQueue<Worker<IT, OT>> workerPool;
	private final Iterator<IT> iterator;
	private RuntimeException pendingException = null;
	/**
	 * Written by the reader thread and read by the caller's thread, hence volatile.
	 */
	private volatile RuntimeException sourceException = null;

	MultiThreadStrategy(final Iterator<IT> iterator, final int cacheSize,
			final Worker<IT, OT>... workers)
			throws IllegalArgumentException {
		if (cacheSize < 1) {
			throw new IllegalArgumentException("Cache size must be positive.");
		}
		if (workers.length < 2) {
			throw new IllegalArgumentException(
					"At least two worker is required. " +
					"Consider using SingleThreadStrategy for single thread processing.");
		}
		this.iterator = iterator;
		this.threadCount = workers.length;
		this.cacheSize = cacheSize;
		// Holds the idle workers; its capacity equals the worker count.
		workerPool = new ArrayBlockingQueue<Worker<IT, OT>>(threadCount);
		workerPool.addAll(Arrays.asList(workers));
		inputQueue = new LinkedBlockingQueue<IT>(Math.max(threadCount, cacheSize));
		outputQueue = new LinkedBlockingQueue<Future<OT>>(Math.max(threadCount, cacheSize));
	}

	private void prepareNext() {
		if (!started) {
			started = true;
			readerThread.start();
			writerThread.start();
		}
		hasNext = true;
		try {
			// get() blocks until the oldest future is done, so results come back in order even
			// when later ones finish first.
			while (writerThread.isAlive()) {
				if (!outputQueue.isEmpty()) {
					next = outputQueue.remove().get();
					return;
				} else {
					Thread.sleep(100);
				}
			}
			// After the writer ends, one queued future may remain or the source may have failed;
			// the end is reached only when neither holds.
			if (!outputQueue.isEmpty()) {
				next = outputQueue.remove().get();
			} else if (sourceException != null) {
				// The source's exception is thrown by next() in place of one last element.
				pendingException = sourceException;
				sourceException = null;
			} else {
				hasNext = false;
			}
		} catch (InterruptedException e) {
			// The interrupt is kept for the caller, and next() throws in place of a result.
			Thread.currentThread().interrupt();
			pendingException = new RuntimeException("Data processing has been interrupted.", e);
		} catch (ExecutionException e) {
			// A worker's unchecked exception is kept and rethrown by next() in place of that
			// result; any other cause is wrapped.
			if (e.getCause() instanceof RuntimeException) {
				pendingException = (RuntimeException) e.getCause();
			} else {
				pendingException = new RuntimeException("Data processing failed.", e.getCause());
			}
		} finally {
			// Set even on failure, so hasNext does not fetch again until next() consumes this
			// outcome.
			this.prepared = true;
		}
	}

	@Override
	public boolean hasNext() {
		if (cancelled) {
			return false;
		}
		if (!prepared) {
			prepareNext();
		}
		return hasNext;
	}

	@Override
	public OT next() {
		if (cancelled || !hasNext()) {
			throw new NoSuchElementException("No more elements.");
		}
		// Clearing this makes the following hasNext fetch a fresh result.
		prepared = false;
		if (pendingException != null) {
			final RuntimeException rte = pendingException;
			pendingException = null;
			throw rte;
		}
		return next;
	}

	@Override
	public void remove() throws UnsupportedOperationException {
		if (cancelled) {
			throw new NoSuchElementException("No more elements.");
		}
		throw new UnsupportedOperationException("Remove is not supported");
	}

	@Override
	public void close() {
		cancelled = true;
		try {
			// join returns at once if the threads were never started.
			readerThread.join();
		} catch (InterruptedException e) {
			// NOPMD do nothing
		}
		try {
			writerThread.join();
		} catch (InterruptedException e) {
			// NOPMD do nothing
		}
	}
}
