/*
 * Tests Processor by feeding it counting iterators and Square workers, then reading results with
 * next and hasNext. Each Square records the thread of every call it gets, so tests can check how
 * many inputs were processed and whether calls ran on the test thread. Varying pauses make tasks
 * finish out of order, so checks on result order are meaningful. Other tests make a worker fail,
 * the source fail, the reading thread be interrupted, or cancel mid-run, and then check what next
 * throws and what still arrives.
 */
package com.beldetia.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

/**
 * Runs against each of the three versions, which share this public API.
 */
public class ProcessorTest {

    /**
     * Squares its input after a short pause that varies, so tasks finish out of input order; fails
     * for the input given.
     */
    private static class Square extends Worker<Integer, Integer> {
        /**
         * Input whose call throws; -1 never matches, because count yields only non-negative
         * numbers.
         */
        private final int failOn;
        /**
         * Synchronized because several worker threads may add to it at once.
         */
        private final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());

        Square(final int failOn) {
            this.failOn = failOn;
        }

        @Override
        public Integer process(final Integer input) {
            // Recorded before the failure check, so failing calls are counted too.
            threads.add(Thread.currentThread());
            if (input == failOn) {
                throw new IllegalStateException("fails on " + input);
            }
            try {
                // Sleeps 0, 1 or 2 ms by input % 3. For example, input 4 sleeps 1 ms and input 3
                // not at all, so input 4 can finish after input 3.
                Thread.sleep(input % 3);
            } catch (InterruptedException e) {
                // Rethrown unchecked, since this override declares no checked exception.
                throw new IllegalStateException(e);
            }
            return input * input;
        }
    }

    /**
     * Gives 0 to n - 1 in order; n = 0 gives an empty iterator.
     */
    private static Iterator<Integer> count(final int n) {
        final List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            list.add(i);
        }
        return list.iterator();
    }

    /**
     * Gives 0, 1 and 2, each after a pause, then fails.
     */
    private static Iterator<Integer> failingSource() {
        final Iterator<Integer> numbers = count(3);
        return new Iterator<Integer>() {
            @Override
            public boolean hasNext() {
                // Never reports an end, so the end shows only as the exception from the fourth
                // next.
                return true;
            }

            @Override
            public Integer next() {
                // After 0, 1 and 2 have been returned, the fourth call takes this branch.
                if (!numbers.hasNext()) {
                    throw new IllegalStateException("source fails");
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return numbers.next();
            }
        };
    }

    /**
     * Reads until hasNext is false; an exception from next ends the loop and reaches the caller.
     */
    private static List<Integer> drain(final Processor<Integer, Integer> processor) {
        final List<Integer> results = new ArrayList<Integer>();
        while (processor.hasNext()) {
            results.add(processor.next());
        }
        return results;
    }

    @Test
    public void oneWorkerRunsOnCallersThreadAndRemovesFromSource() {
        // A modifiable copy, because the iterator of Arrays.asList does not support remove.
        final List<Integer> source = new ArrayList<Integer>(Arrays.asList(1, 2, 3));
        final Square worker = new Square(-1);
        final Processor<Integer, Integer> processor = new Processor<Integer, Integer>(source.iterator(), worker);
        assertEquals(Integer.valueOf(1), processor.next());
        assertEquals(Integer.valueOf(4), processor.next());
        // Applies to the last element read, 2, so the source becomes [1, 3], and reading still
        // goes on to 9.
        processor.remove();
        assertEquals(Arrays.asList(9), drain(processor));
        assertEquals(Arrays.asList(1, 3), source);
        // All three calls ran on the test thread.
        assertEquals(Collections.nCopies(3, Thread.currentThread()), worker.threads);
    }

    @Test
    public void severalWorkersKeepInputOrderBeyondTheCacheSize() {
        final Square w1 = new Square(-1);
        final Square w2 = new Square(-1);
        final Square w3 = new Square(-1);
        // 40 inputs with a cache size of 2 and three workers, so far more inputs than the cache
        // holds pass through.
        final List<Integer> results = drain(new Processor<Integer, Integer>(count(40), 2, w1, w2, w3));
        final List<Integer> expected = new ArrayList<Integer>();
        for (int i = 0; i < 40; i++) {
            expected.add(i * i);
        }
        assertEquals(expected, results);
        assertFalse(w1.threads.contains(Thread.currentThread()));
        // The calls add up to exactly 40, so each input was processed once.
        assertEquals(40, w1.threads.size() + w2.threads.size() + w3.threads.size());
        // These checks leave the cache size out: three inputs give their squares in order, and an
        // empty source gives no results.
        assertEquals(Arrays.asList(0, 1, 4),
                drain(new Processor<Integer, Integer>(count(3), new Square(-1), new Square(-1))));
        assertTrue(drain(new Processor<Integer, Integer>(count(0), new Square(-1), new Square(-1))).isEmpty());
    }

    @Test
    public void workerFailureIsThrownInPlaceOfItsResult() {
        final Processor<Integer, Integer> processor =
                new Processor<Integer, Integer>(count(4), 3, new Square(2), new Square(2));
        assertEquals(Integer.valueOf(0), processor.next());
        assertEquals(Integer.valueOf(1), processor.next());
        try {
            // The slot for input 2 holds the worker's exception in place of a result.
            processor.next();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("fails on 2", e.getMessage());
        }
        // Processing goes on after a failure: the remaining input 3 still yields 9.
        assertEquals(Arrays.asList(9), drain(processor));

        // Throws an Error, not a RuntimeException, on input 1.
        class Erring extends Square {
            Erring() {
                super(-1);
            }

            @Override
            public Integer process(final Integer input) {
                if (input == 1) {
                    throw new AssertionError("error on 1");
                }
                return super.process(input);
            }
        }
        final Processor<Integer, Integer> erring =
                new Processor<Integer, Integer>(count(3), new Erring(), new Erring());
        assertEquals(Integer.valueOf(0), erring.next());
        try {
            erring.next();
            fail();
        } catch (RuntimeException e) {
            // The Error arrives wrapped, as the cause of a RuntimeException.
            assertEquals("error on 1", e.getCause().getMessage());
        }
        assertEquals(Arrays.asList(4), drain(erring));
    }

    @Test
    public void interruptAndSourceFailureAreThrownInPlaceOfAResult() {
        final Processor<Integer, Integer> processor =
                new Processor<Integer, Integer>(failingSource(), new Square(-1), new Square(-1));
        // The flag is set before next, so waiting for the first result is interrupted.
        Thread.currentThread().interrupt();
        try {
            processor.next();
            fail();
        } catch (RuntimeException e) {
            // The flag is still set after the exception; interrupted also clears it, so it does
            // not disturb the reads below.
            assertTrue(Thread.interrupted());
        }
        final List<Integer> results = new ArrayList<Integer>();
        try {
            while (processor.hasNext()) {
                results.add(processor.next());
            }
            fail();
        } catch (IllegalStateException e) {
            assertEquals("source fails", e.getMessage());
        }
        // The interrupted read lost no input: 0, 1 and 4 still arrive before the source's own
        // failure.
        assertEquals(Arrays.asList(0, 1, 4), results);
        // After the source failure, no more elements are reported.
        assertFalse(processor.hasNext());
    }

    @Test
    public void cancelStopsProcessing() {
        // Far more inputs than can be processed before cancel.
        final Iterator<Integer> source = count(100000);
        final Processor<Integer, Integer> processor =
                new Processor<Integer, Integer>(source, 10, new Square(-1), new Square(-1));
        assertEquals(Integer.valueOf(0), processor.next());
        processor.cancel();
        assertFalse(processor.hasNext());
        // The source still has elements, so cancel stopped reading it early.
        assertTrue(source.hasNext());

        // Cancel also works before any read, and with a single worker.
        final Processor<Integer, Integer> unread = new Processor<Integer, Integer>(count(5), new Square(-1), new Square(-1));
        unread.cancel();
        assertFalse(unread.hasNext());
        final Processor<Integer, Integer> single = new Processor<Integer, Integer>(count(5), new Square(-1));
        single.cancel();
        assertFalse(single.hasNext());
    }

    @Test
    public void misuseIsRejected() {
        try {
            new Processor<Integer, Integer>(count(1));
            fail();
        } catch (IllegalArgumentException expected) {
            // no workers
        }
        try {
            new Processor<Integer, Integer>(count(1), 0, new Square(-1), new Square(-1));
            fail();
        } catch (IllegalArgumentException expected) {
            // cache size below 1
        }
        final Processor<Integer, Integer> processor =
                new Processor<Integer, Integer>(count(1), new Square(-1), new Square(-1));
        assertEquals(Integer.valueOf(0), processor.next());
        try {
            processor.remove();
            fail();
        } catch (UnsupportedOperationException expected) {
            // several workers
        }
        try {
            processor.next();
            fail();
        } catch (NoSuchElementException expected) {
            // after the last element
        }
    }
}
