package com.beldetia.util.sizeinfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SizeInfo factory class.
 *
 * Creates instances of
 * {@link SizeInfo} allowing finding out object sizes.
 *
 */
public final class SizeInfoFactory {

    private static final Log LOG = LogFactory
            .getLog(SizeInfoFactory.class);

    private SizeInfoFactory() {
        // no instances
    }

    /**
     * Returns an instance of {@link SizeInfo} allowing
     * object size discovery in memory.
     */
    public static SizeInfo newInstance() {
        SizeInfo ret;
        try {
            // Tries the agent first; any exception falls back to the reflective estimate without
            // telling the caller.
            ret = newInstrumentedInstance();
        } catch (Exception ex) {
            // fallback to calculated alternative
            if (LOG.isDebugEnabled()) {
                LOG.debug("Agent-based SizeInfo implementation could not be instantiated", ex);
            }
            ret = newCalculatedInstance();
        }
        return ret;
    }

    /**
     * Returns an instance of {@link SizeInfo} allowing
     * object size discovery in memory.
     */
    public static SizeInfo newInstrumentedInstance() throws InstrumentationException {
        // Loads or reuses the agent, and throws InstrumentationException if that is not possible.
        return new InstrumentedSizeInfo();
    }

    /**
     * Returns an instance of {@link SizeInfo} allowing
     * object size discovery in memory.
     */
    public static SizeInfo newCalculatedInstance() {
        // Always succeeds, but its sizes follow SizeConstants' assumptions rather than the VM's
        // own figures.
        return new CalculatedSizeInfo();
    }
}
