/*
 * Holds the byte widths and layout figures that CalculatedSizeInfo adds up. Reference and header
 * sizes are fixed once, at class initialization, from the JVM's data model and its compressed-oops
 * setting.
 */
package com.beldetia.util.sizeinfo;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SizeConstants {

    private static final Log LOG = LogFactory.getLog(SizeConstants.class);

    public static final int BYTE_SIZE = 1;

    public static final int BOOLEAN_SIZE = 1;

    public static final int CHAR_SIZE = 2;

    public static final int SHORT_SIZE = 2;

    public static final int INT_SIZE = 4;

    public static final int FLOAT_SIZE = 4;

    public static final int LONG_SIZE = 8;

    public static final int DOUBLE_SIZE = 8;

    public static int REFERENCE_SIZE;

    public static int OBJECT_HEADER_SIZE;

    public static final int ARRAY_HEADER_SIZE;

    public static final int SIZE_GRANULARITY = 8;

    static {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Java VM bit representation: "
                    + System.getProperty("sun.arch.data.model"));
        }        
        // If sun.arch.data.model is missing or not a number, parseInt throws and class
        // initialization fails. Any value other than 64 is treated as 32-bit.
        final boolean is64Bit = Integer.parseInt(System.getProperty("sun.arch.data.model")) == 64;
        if (is64Bit) {
            REFERENCE_SIZE = isCompressedOops() ? 4 : 8;
        } else {
            REFERENCE_SIZE = 4;
        }
        if (is64Bit) {
            OBJECT_HEADER_SIZE = 12;
        } else {
            OBJECT_HEADER_SIZE = 8;
        }
        // The array header is the object header plus the int length field, which gives 16 on
        // 64-bit and 12 on 32-bit.
        ARRAY_HEADER_SIZE = OBJECT_HEADER_SIZE + INT_SIZE;
    }

    /**
     * @param n
     *            size of the object.
     * @return n round up to next factor of granularity (8 bytes).
     */
    public static long roundUp(final long n) {
        // Rounds up to a multiple of 8: 20 gives ceil(2.5) * 8 = 24, while 24 stays 24 and 0 stays
        // 0.
        return (long) Math.ceil(n / ((double) SIZE_GRANULARITY))
                * SIZE_GRANULARITY;
    }

    /**
     * Reads the UseCompressedOops flag through the HotSpot diagnostic bean by reflection. Any
     * failure, such as the bean class being absent, yields false, and a 64-bit reference is then
     * taken as 8 bytes.
     */
    private static boolean isCompressedOops() {
        try {
            final Class<?> diagBeanClazz =
                    Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            final Object diagBean =
                    ManagementFactory.newPlatformMXBeanProxy(
                            ManagementFactory.getPlatformMBeanServer(),
                            "com.sun.management:type=HotSpotDiagnostic",
                            diagBeanClazz);
            final Method m = diagBean.getClass().getMethod("getVMOption", String.class);
            final Object vmOption = m.invoke(diagBean, "UseCompressedOops");
            return Boolean.valueOf(vmOption.getClass().getMethod("getValue").invoke(vmOption).toString());
        } catch (final Exception e) {
            return false;
        }
    }

}
