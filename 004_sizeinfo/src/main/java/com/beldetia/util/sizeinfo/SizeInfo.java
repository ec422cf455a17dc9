package com.beldetia.util.sizeinfo;

/**
 * Tells the size of objects in memory, in bytes.
 *
 * @see SizeInfoFactory
 */
public interface SizeInfo {

    /**
     * @param obj the object to measure
     * @return the size of the object itself, without the objects it refers to
     */
    long shallowSizeOf(Object obj);

    /**
     * @param obj the object to measure
     * @return the size of the object and of every object reachable from it, each counted once
     */
    long deepSizeOf(Object obj);

    /**
     * @param skip <code>true</code> to leave shared instances out of deep sizes: interned strings,
     *            enum constants and cached boxed values
     */
    void skipFlyweightFields(boolean skip);

}
