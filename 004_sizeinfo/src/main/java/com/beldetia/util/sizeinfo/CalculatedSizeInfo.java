/*
 * Estimates an object's shallow size from reflection and the layout figures in SizeConstants,
 * without a JVM agent. An array costs a header plus one slot per element. Any other object costs
 * an object header plus one slot for each instance field in its class chain, with primitive fields
 * sized by type and all other fields sized as references. The sum is then rounded up to a multiple
 * of 8.
 */
package com.beldetia.util.sizeinfo;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class CalculatedSizeInfo extends SizeInfoBase {

    private static final Log LOG = LogFactory.getLog(CalculatedSizeInfo.class);

    /**
     * Maps a primitive class to its byte width and rejects a non-primitive class up front.
     * void.class counts as primitive but matches no branch, so it reaches the final
     * IllegalStateException.
     */
    private int primitiveSize(Class<?> clazz) {
        if (!clazz.isPrimitive()) {
            throw new IllegalArgumentException("Primitive field is expected, but found: " + clazz.getCanonicalName());
        }
        if (clazz.equals(Byte.TYPE)) {
            return SizeConstants.BYTE_SIZE;
        } else if (clazz.equals(Boolean.TYPE)) {
            return SizeConstants.BOOLEAN_SIZE;
        } else if (clazz.equals(Character.TYPE)) {
            return SizeConstants.CHAR_SIZE;
        } else if (clazz.equals(Short.TYPE)) {
            return SizeConstants.SHORT_SIZE;
        } else if (clazz.equals(Integer.TYPE)) {
            return SizeConstants.INT_SIZE;
        } else if (clazz.equals(Float.TYPE)) {
            return SizeConstants.FLOAT_SIZE;
        } else if (clazz.equals(Long.TYPE)) {
            return SizeConstants.LONG_SIZE;
        } else if (clazz.equals(Double.TYPE)) {
            return SizeConstants.DOUBLE_SIZE;
        }
        throw new IllegalStateException("Field could not be parsed: " + clazz.getCanonicalName());
    }

    private long arraySize(Object array) {
        Class<?> clazz = array.getClass();
        if (!clazz.isArray()) {
            throw new IllegalArgumentException(clazz.getName() + " is expected to be an array.");
        }
        long size = 0;
        // Elements are sized by the component type alone. For example, with an ARRAY_HEADER_SIZE
        // of 16, an int[10] gives 16 + 4 * 10 = 56, and a String[3] with 4-byte references gives
        // 16 + 12 = 28.
        if (clazz.getComponentType().isPrimitive()) {
            size += primitiveSize(clazz.getComponentType());
        } else {
            // reference
            size += SizeConstants.REFERENCE_SIZE;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Array header: %d, element size: %d, length: %d", SizeConstants.ARRAY_HEADER_SIZE,
                    size, Array.getLength(array)));
        }
        // The element size is a long, which keeps element size times length from overflowing int,
        // e.g. 8 * 300,000,000 elements.
        return SizeConstants.ARRAY_HEADER_SIZE + size * Array.getLength(array);
    }

    @Override
    public long shallowSizeOf(Object obj) {
        long size = 0;
        if (obj.getClass().isArray()) {
            size = arraySize(obj);
        } else {
            size += SizeConstants.OBJECT_HEADER_SIZE;
            List<Field> fields = getAllFields(new ArrayList<Field>(), obj.getClass());
            if (LOG.isDebugEnabled()) {
                LOG.debug("Object header: " + size + ", field count: " + fields.size());
            }
            for (Field field : fields) {
                // getAllFields also returns static fields, which belong to the class rather than
                // the instance, so this test keeps them out of the sum.
                if (!Modifier.isStatic(field.getModifiers())) {
                    Class<?> clazz = field.getType();
                    if (clazz.isPrimitive()) {
                        size += primitiveSize(clazz);
                    } else {
                        // reference
                        size += SizeConstants.REFERENCE_SIZE;
                    }
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Field found: " + field.getName() + ", size so far: " + size);
                }
            }
        }
        // With a 12-byte header and 4-byte references, an object holding one int and one reference
        // sums to 12 + 4 + 4 = 20, which rounds up to 24.
        return SizeConstants.roundUp(size);
    }

}
