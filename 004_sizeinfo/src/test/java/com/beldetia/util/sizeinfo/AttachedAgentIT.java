package com.beldetia.util.sizeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Runs on the packaged jar with self-attach allowed, so the agent is attached at run time.
 */
public class AttachedAgentIT {

    @Test
    public void instrumentedInstanceAttachesTheAgentAndGivesTheVmsSizes() throws Exception {
        // Attaches the agent, after which the plain factory method also returns the instrumented
        // kind.
        final SizeInfo info = SizeInfoFactory.newInstrumentedInstance();
        final long[] array = new long[10];
        assertEquals(InstrumentationHolder.getInstrumentation().getObjectSize(array), info.shallowSizeOf(array));
        assertTrue(SizeInfoFactory.newInstance() instanceof InstrumentedSizeInfo);
    }
}
