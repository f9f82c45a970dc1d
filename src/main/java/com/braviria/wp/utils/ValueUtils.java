package com.braviria.wp.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

/**
 * 取值工具：把 Gson 解析出的值（Double、LinkedTreeMap、ArrayList、数字字符串）转换成所需类型。
 */
public class ValueUtils {

    /**
     * Returns v itself when it is of the default's kind (any Map or List when the default is one),
     * otherwise the default.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(Object v, T def) {
        if (v == null) {
            return def;
        }
        if (def instanceof Map) {
            return v instanceof Map ? (T) v : def;
        }
        if (def instanceof List) {
            return v instanceof List ? (T) v : def;
        }
        return def == null || def.getClass().isInstance(v) ? (T) v : def;
    }

    public static int getInt(Object v) {
        return getInt(v, 0);
    }

    public static int getInt(Object v, int def) {
        BigDecimal d = toBigDecimal(v);
        return d == null ? def : d.intValue();
    }

    public static long getLong(Object v) {
        BigDecimal d = toBigDecimal(v);
        return d == null ? 0L : d.longValue();
    }

    public static Float getFloat(Object v) {
        return getFloat(v, 0f);
    }

    public static Float getFloat(Object v, float def) {
        BigDecimal d = toBigDecimal(v);
        return d == null ? def : d.floatValue();
    }

    public static boolean getBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v instanceof String && Boolean.parseBoolean(((String) v).trim());
    }

    /**
     * "" for null; a whole Double or Float prints without ".0" (12.0 gives "12").
     */
    public static String getString(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return BigDecimal.valueOf(d).toBigInteger().toString();
            }
        }
        return String.valueOf(v);
    }

    /**
     * Exactly scale decimals, HALF_UP, no grouping; null, NaN or bad input count as 0.
     */
    public static String toDecimal(Object v, int scale) {
        BigDecimal d = toBigDecimal(v);
        if (d == null) {
            d = BigDecimal.ZERO;
        }
        return d.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    private static BigDecimal toBigDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (!(v instanceof Number) && !(v instanceof String)) {
            return null;
        }
        try {
            // Double prints as "12.0" or "1.3E10"; NaN and Infinity throw here
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
