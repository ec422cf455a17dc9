/*
 * Checks the calculated SizeInfo against sums of SizeConstants, deep sizes over a cycle with a
 * NoSize field, and the skipping of flyweight fields. It also checks that the factory falls back
 * to the calculated instance when the agent cannot attach, and how SizeFormat picks units.
 */
package com.beldetia.util.sizeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Runs on the classes directory, where the agent cannot be attached.
 */
public class SizeInfoTest {

    /**
     * JUnit 4 creates a new test object for each test method, so skipFlyweightFields(true) in one
     * test does not carry over to the others.
     */
    private final SizeInfo calculated = SizeInfoFactory.newCalculatedInstance();

    /**
     * Shallow size is a header, one int and two references (next and skipped); the NoSize array is
     * left out of deep sizes.
     */
    static class Node {
        Node next;
        int value;
        @NoSize
        long[] skipped = new long[100];
    }

    enum Colour {
        RED
    }

    static class Holder {
        String interned = "interned";
        Colour colour = Colour.RED;
        Integer cached = Integer.valueOf(7);
        Boolean flag = Boolean.TRUE;
        String copy = new String("copy");
        /**
         * Built by concatenation at run time, so it is not the interned literal, unlike interned.
         */
        String built = "built at " + System.nanoTime();
    }

    @Test
    public void calculatedShallowSizesFollowSizeConstants() {
        assertEquals(SizeConstants.roundUp(SizeConstants.OBJECT_HEADER_SIZE),
                calculated.shallowSizeOf(new Object()));
        assertEquals(SizeConstants.roundUp(SizeConstants.ARRAY_HEADER_SIZE + 10 * SizeConstants.LONG_SIZE),
                calculated.shallowSizeOf(new long[10]));
        assertEquals(SizeConstants.roundUp(SizeConstants.ARRAY_HEADER_SIZE + 3 * SizeConstants.REFERENCE_SIZE),
                calculated.shallowSizeOf(new Object[3]));
        assertEquals(SizeConstants.roundUp(SizeConstants.OBJECT_HEADER_SIZE + SizeConstants.INT_SIZE
                + 2 * SizeConstants.REFERENCE_SIZE), calculated.shallowSizeOf(new Node()));
    }

    @Test
    public void deepSizeCountsEachObjectOnceAndSkipsNoSizeFields() {
        final Node first = new Node();
        final Node second = new Node();
        first.next = second;
        second.next = first;
        // The two nodes point at each other, yet each is counted once and neither skipped array is
        // counted: 2 × shallow.
        assertEquals(2 * calculated.shallowSizeOf(first), calculated.deepSizeOf(first));
        // The null slot adds nothing beyond the array's own size.
        assertEquals(calculated.shallowSizeOf(new Object[3]) + 2 * calculated.shallowSizeOf(first),
                calculated.deepSizeOf(new Object[] {first, null, second}));
    }

    @Test
    public void skippingFlyweightsLeavesSharedInstancesOut() {
        final Holder holder = new Holder();
        // Only what holder alone owns: itself and its two strings that are not shared.
        final long own = calculated.shallowSizeOf(holder) + calculated.deepSizeOf(holder.copy)
                + calculated.deepSizeOf(holder.built);
        final long all = calculated.deepSizeOf(holder);
        // Without skipping, the interned string, enum constant, cached Integer and Boolean.TRUE
        // are counted as well.
        assertTrue(all > own);
        calculated.skipFlyweightFields(true);
        assertEquals(own, calculated.deepSizeOf(holder));
    }

    @Test
    public void factoryFallsBackWhenTheAgentCannotBeAttached() {
        try {
            // Attaching fails here because the classes are not packaged in a jar.
            SizeInfoFactory.newInstrumentedInstance();
            fail();
        } catch (InstrumentationException expected) {
            // the classes are not in a jar
        }
        assertTrue(SizeInfoFactory.newInstance() instanceof CalculatedSizeInfo);
    }

    @Test
    public void sizesAreFormattedInTheLargestFittingUnit() {
        // 512 is below 1024, so it stays in bytes with no decimals.
        assertEquals("512 bytes", new SizeFormat(2).format(512));
        // 1536 = 1.5 × 1024, so the units step by 1024.
        assertEquals("1.5 kB", new SizeFormat(1).format(1536));
        assertEquals("3 MB", new SizeFormat(0).format(3L << 20));
        // 2L << 40 is 2048 × 2^30 bytes; the result stays in GB, with three decimals.
        assertEquals("2048.000 GB", new SizeFormat(3).format(2L << 40));
        for (final int digits : new int[] {-1, 4}) {
            try {
                new SizeFormat(digits);
                fail();
            } catch (IllegalArgumentException expected) {
                // digits out of range
            }
        }
        try {
            new SizeFormat(1).format(-1);
            fail();
        } catch (IllegalArgumentException expected) {
            // negative bytes
        }
    }
}
