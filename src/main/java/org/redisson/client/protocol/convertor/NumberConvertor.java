/*
 * Parses the reply's toString() as a BigDecimal, so both integer replies and text such as 3.5 are
 * accepted, then narrows it to the requested class. Text that is not a number throws
 * NumberFormatException, and a class not listed throws IllegalStateException.
 */
package org.redisson.client.protocol.convertor;

import java.math.BigDecimal;

/**
 * Converts an integer or a text reply into the given number class.
 */
public class NumberConvertor implements Convertor<Object> {

    private final Class<?> resultClass;

    public NumberConvertor(Class<?> resultClass) {
        this.resultClass = resultClass;
    }

    @Override
    public Object convert(Object obj) {
        if (obj == null) {
            return null;
        }
        BigDecimal n = new BigDecimal(obj.toString());
        if (resultClass == Integer.class || resultClass == int.class) {
            // BigDecimal.intValue drops the fraction, so 3.5 requested as Integer gives 3.
            return n.intValue();
        }
        if (resultClass == Long.class || resultClass == long.class) {
            return n.longValue();
        }
        if (resultClass == Short.class || resultClass == short.class) {
            return n.shortValue();
        }
        if (resultClass == Byte.class || resultClass == byte.class) {
            return n.byteValue();
        }
        if (resultClass == Float.class || resultClass == float.class) {
            return n.floatValue();
        }
        if (resultClass == Double.class || resultClass == double.class) {
            return n.doubleValue();
        }
        // BigDecimal is returned as parsed, with its full precision.
        if (resultClass == BigDecimal.class) {
            return n;
        }
        throw new IllegalStateException("Unsupported number class: " + resultClass);
    }

}
