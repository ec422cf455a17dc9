/*
 * Computes deep sizes by walking the object graph from a root and adding the subclass's
 * shallowSizeOf once for each reachable object. Reference arrays recurse into their elements, and
 * other objects recurse into their reference fields across the whole class chain. A per-call
 * identity map records the objects already visited. skipFlyweightFields can leave out shared
 * values such as enums and cached boxes.
 */
package com.beldetia.util.sizeinfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class SizeInfoBase implements SizeInfo {

    private static final Log LOG = LogFactory.getLog(SizeInfoBase.class);

    private boolean skipFlyweight = false;

    @Override
    public void skipFlyweightFields(final boolean skip) {
        this.skipFlyweight = skip;
    }

    @Override
    public long deepSizeOf(final Object obj) {
        // Identity, not equals, decides what has been seen, so two equal but distinct strings both
        // count. An object reached twice, or through a cycle, counts only once.
        final Map<Object, Object> counted = new IdentityHashMap<Object, Object>();
        return deepSize(obj, counted, 0);
    }

    private long deepSize(final Object obj,
            final Map<Object, Object> counted, final int depth) {

        if (obj == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("null object found");
            }
            return 0L;
        }

        if (counted.containsKey(obj)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Object already counted: " + describe(obj));
            }
            return 0L;
        }

        long result = shallowSizeOf(obj);
        // The object is marked before recursion, so a chain of references that leads back here
        // returns 0 instead of looping.
        counted.put(obj, null);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Shallow size: " + result + " of object: " + describe(obj));
        }

        final Class<?> clazz = obj.getClass();
        // Only reference arrays recurse. A primitive array has no declared fields in its class
        // chain, so its shallow size is its whole cost.
        if (obj instanceof Object[]) {
            for(final Object elem : (Object[])obj) {
                result += deepSize(elem, counted, depth + 1);
            }
        } else {
            final List<Field> fields = getAllFields(new ArrayList<Field>(), clazz);
            for (final Field field : fields) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Process declared field: " + field.getName());
                }
                // setAccessible allows private fields to be read. The value is fetched before the
                // skip test because the flyweight check needs it.
                field.setAccessible(true);

                Object object;
                try {
                    object = field.get(obj);
                } catch (final IllegalArgumentException ex) {
                    throw new IllegalStateException(ex);
                } catch (final IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
                // Primitive fields are already in the shallow size and static fields belong to the
                // class, so neither is followed. Fields annotated with NoSize are also left out.
                if (Modifier.isStatic(field.getModifiers())
                        || field.getType().isPrimitive()
                        || field.getAnnotation(NoSize.class) != null
                        || (skipFlyweight && isFlyweight(object))) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Field " + field.getName() + " is skipped, object: " + describe(obj));
                    }
                    continue;
                }

                result += deepSize(object, counted, depth + 1);
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Deep size: %d (%s) of object: %s",
                    result, new SizeFormat(1).format(result), describe(obj)));
        }

        return result;
    }

    private String describe(final Object obj) {
        return obj.getClass().getCanonicalName() + "@" + System.identityHashCode(obj);
    }

    /**
     * Appends the declared fields of the type and of each superclass up to Object, then returns
     * that same list. Static fields are included, so callers must filter them.
     */
    static List<Field> getAllFields(final List<Field> fields,
            final Class<?> type) {
        fields.addAll(Arrays.asList(type.getDeclaredFields()));

        if (type.getSuperclass() != null) {
            return getAllFields(fields, type.getSuperclass());
        }

        return fields;
    }

    /**
     * A value counts as shared only if it is the exact instance the platform hands out. That means
     * any enum, a string identical to its interned copy, Boolean.TRUE or FALSE, or a box identical
     * to what valueOf returns. For example, a cached Integer.valueOf(5) qualifies, but a
     * separately allocated 1000 usually does not. Float, Double and null all give false.
     */
    private boolean isFlyweight(final Object obj) {
        if (obj instanceof Comparable) {
            if (obj instanceof Enum<?>) {
                return true;
            }
            if (obj instanceof String) {
                // A copy is interned, so a string not yet in the pool is not added as itself and
                // counted as shared.
                return obj == new String((String) obj).intern();
            }
            if (obj instanceof Boolean) {
                return obj == Boolean.TRUE || obj == Boolean.FALSE;
            }
            if (obj instanceof Integer) {
                return obj == Integer.valueOf(((Integer) obj).intValue());
            }
            if (obj instanceof Short) {
                return obj == Short.valueOf(((Short) obj).shortValue());
            }
            if (obj instanceof Byte) {
                return obj == Byte.valueOf(((Byte) obj).byteValue());
            }
            if (obj instanceof Long) {
                return obj == Long.valueOf(((Long) obj).longValue());
            }
            if (obj instanceof Character) {
                return obj == Character.valueOf(((Character) obj).charValue());
            }
        }
        return false;
    }

}
