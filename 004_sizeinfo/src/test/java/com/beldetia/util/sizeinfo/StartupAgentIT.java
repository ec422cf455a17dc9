package com.beldetia.util.sizeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.lang.instrument.Instrumentation;

import org.junit.Test;

/**
 * Runs with the packaged jar given as -javaagent and without self-attach allowed, so attaching
 * would fail.
 */
public class StartupAgentIT {

    @Test
    public void instrumentedInstanceUsesTheAgentStoredAtStartup() throws Exception {
        // Stored by premain when the VM started with -javaagent, before any test ran.
        final Instrumentation stored = InstrumentationHolder.getInstrumentation();
        assertNotNull(stored);
        final Object obj = new Object();
        assertEquals(stored.getObjectSize(obj), SizeInfoFactory.newInstrumentedInstance().shallowSizeOf(obj));
        try {
            // A second premain call must throw, so the stored instrumentation cannot be replaced.
            InstrumentationHolder.premain("", stored);
            fail();
        } catch (IllegalStateException expected) {
            // stored once only
        }
    }
}
