/*
 * Processes each source element on the calling thread as next is called, one worker call per
 * element, with no buffering or lookahead. After close, hasNext returns false and next and remove
 * throw NoSuchElementException; otherwise remove goes straight to the source.
 */
package com.beldetia.util.concurrent;

import java.util.Iterator;
import java.util.NoSuchElementException;

class SingleThreadStrategy<IT, OT> implements Strategy<OT> {
    private final Iterator<IT> source;
    private final Worker<IT, OT> worker;
    private boolean closed = false;

    SingleThreadStrategy(Iterator<IT> source, Worker<IT, OT> worker) {
        this.source = source;
        this.worker = worker;
    }

    @Override
    public boolean hasNext() {
        return !closed && source.hasNext();
    }

    @Override
    public OT next() {
        if (closed) {
            throw new NoSuchElementException("No more elements.");
        }
        return worker.process(source.next());
    }

    @Override
    public void remove() {
        if (closed) {
            throw new NoSuchElementException("No more elements.");
        }
        source.remove();
    }

    @Override
    public void close() {
        closed = true;
    }
}
