package com.beldetia.util.sizeinfo;

import java.lang.instrument.Instrumentation;

/**
 *
 * This class holds the reference to the java.lang.instrument.Instrumentation object.
 *
 */
public final class InstrumentationHolder {

    /**
     * Instrumentation object reference.
     */
    private static Instrumentation inst = null;

    /**
     * Hiding constructor.
     */
    private InstrumentationHolder() {

    }

    /**
     * Stores the instrumentation; it may be set only once.
     *
     * @param agentArgs for agent parameters
     * @param instrumentation Instrumentation instance to process.
     */
    public static synchronized void premain(final String agentArgs,
            final Instrumentation instrumentation) {
        // A second call fails rather than replacing the stored instance, so callers always see the
        // first instrumentation.
        if (InstrumentationHolder.inst != null) {
            throw new IllegalStateException("Instrumentation has already set.");
        }
        InstrumentationHolder.inst = instrumentation;
    }

    /**
     *
     * @param agentArgs in case of agent
     * @param instrumentation Instrumentation instance to process.
     */
    public static synchronized void agentmain(final String agentArgs,
            final Instrumentation instrumentation) {
        // Dynamic attach takes the same path as startup, so the set-once rule covers both.
        premain(agentArgs, instrumentation);
    }

    /**
     *
     * @return Instrumentation instance object, or null if not set yet
     */
    public static synchronized Instrumentation getInstrumentation() {
        // Null until the agent has been loaded by premain or agentmain.
        return InstrumentationHolder.inst;
    }

}
