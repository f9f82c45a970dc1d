/*
 * Unit tests check ValueUtils' conversions on a map Gson parsed without a target type, where
 * objects come as LinkedTreeMap, arrays as ArrayList and every number as Double. JUnit builds a
 * new instance for each test, so each test gets a freshly parsed json field.
 */
package com.braviria.wp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ValueUtils on the values Gson hands over: LinkedTreeMap, ArrayList, Double.
 */
public class ValueUtilsTest {

    /**
     * code arrives as 1.0 and phone as 1.38E10, both Doubles, which is why whole numbers are
     * tested for output without a fraction.
     */
    @SuppressWarnings("unchecked")
    private final Map<String, Object> json = new Gson().fromJson(
            "{\"code\":1,\"price\":12.5,\"phone\":13800138000,\"flag\":true,"
                    + "\"result\":{\"list\":[{\"uuid\":\"a\"}]}}", Map.class);

    @Test
    public void getValueMatchesByInterfaceAndKeepsTheInstance() {
        Object gsonMap = json.get("result");
        // LinkedTreeMap is not a HashMap but is a Map, so the value comes back as the same
        // instance.
        Map<String, Object> result = ValueUtils.getValue(gsonMap, new HashMap<String, Object>());
        assertSame(gsonMap, result);
        Object gsonList = result.get("list");
        assertSame(gsonList, ValueUtils.getValue(gsonList, new ArrayList<Map<String, Object>>()));

        HashMap<String, Object> def = new HashMap<>();
        // A missing key, a number where a map is asked for, and a map where a list is asked for
        // all give back the default instance.
        assertSame(def, ValueUtils.getValue(json.get("missing"), def));
        assertSame(def, ValueUtils.getValue(json.get("code"), def));
        List<Object> defList = new ArrayList<>();
        assertSame(defList, ValueUtils.getValue(gsonMap, defList));
    }

    @Test
    public void numbersFromDoublesAndStrings() {
        assertEquals(1, ValueUtils.getInt(json.get("code")));
        // The leading zero is read as decimal, giving 8.
        assertEquals(8, ValueUtils.getInt("08"));
        assertEquals(9000, ValueUtils.getInt("9000"));
        // A string with a fraction still gives its whole part.
        assertEquals(1250, ValueUtils.getInt("1250.00"));
        assertEquals(1062, ValueUtils.getInt(1062.0d));
        assertEquals(0, ValueUtils.getInt(null));
        assertEquals(0, ValueUtils.getInt("abc"));
        assertEquals(-1, ValueUtils.getInt(json.get("missing"), -1));
        // Above the int range; a double holds 13800138000 exactly, so getLong loses nothing.
        assertEquals(13800138000L, ValueUtils.getLong(json.get("phone")));
        assertEquals(12.5f, ValueUtils.getFloat(json.get("price")), 0f);
        assertEquals(12.5f, ValueUtils.getFloat("12.50"), 0f);
        assertEquals(0f, ValueUtils.getFloat(null), 0f);
        assertEquals(2f, ValueUtils.getFloat(null, 2f), 0f);
        assertTrue(ValueUtils.getBoolean(json.get("flag")));
        assertFalse(ValueUtils.getBoolean(null));
    }

    @Test
    public void getStringNeverNullAndWholeDoublesWithoutFraction() {
        assertEquals("", ValueUtils.getString(null));
        // 1.0 prints as 1.
        assertEquals("1", ValueUtils.getString(json.get("code")));
        assertEquals("13800138000", ValueUtils.getString(json.get("phone")));
        assertEquals("12.5", ValueUtils.getString(json.get("price")));
    }

    @Test
    public void toDecimalFixedScaleHalfUpNoGrouping() {
        assertEquals("59", ValueUtils.toDecimal(59.0d, 0));
        assertEquals("5", ValueUtils.toDecimal(5L, 0));
        // The double 12.345 lies just below 12.345, so the expected 12.35 means rounding HALF_UP
        // from its shortest decimal form, not from its exact binary value.
        assertEquals("12.35", ValueUtils.toDecimal(12.345d, 2));
        assertEquals("12.50", ValueUtils.toDecimal(json.get("price"), 2));
        // HALF_UP takes 0.5 to 1, where HALF_EVEN would give 0.
        assertEquals("1", ValueUtils.toDecimal(new BigDecimal("0.5"), 0));
        // No grouping separators appear, and the scale is padded with zeros.
        assertEquals("13800138000.00", ValueUtils.toDecimal(json.get("phone"), 2));
        assertEquals("0.00", ValueUtils.toDecimal(null, 2));
        // null and NaN both give zero at the requested scale.
        assertEquals("0.00", ValueUtils.toDecimal(Double.NaN, 2));
    }
}
