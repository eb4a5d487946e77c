/*
 * Money helpers built on BigDecimal.valueOf, which takes the double's shortest decimal string. As
 * a result, sub(0.3, 0.1) gives 0.2 instead of 0.19999999999999998.
 */
package com.cyveno.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额计算，金额以分为单位
 */
public class DecimalUtil {

    /**
     * 分转元，保留两位小数，如 1234 -> "12.34"
     */
    public static String DoublePrice(double fen) {
        // Rounding is half-up. For example, 1234.5 fen becomes "12.35".
        return BigDecimal.valueOf(fen).movePointLeft(2).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public static double sub(double v1, double v2) {
        return BigDecimal.valueOf(v1).subtract(BigDecimal.valueOf(v2)).doubleValue();
    }

    public static double mul(double v1, double v2) {
        return BigDecimal.valueOf(v1).multiply(BigDecimal.valueOf(v2)).doubleValue();
    }
}
