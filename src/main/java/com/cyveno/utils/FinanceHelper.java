/*
 * A null input gives false. The second digit must be 3 to 9, so "12345678901" fails.
 */
package com.cyveno.utils;

public class FinanceHelper {

    /**
     * 是否手机号（11 位，1 开头）
     */
    public static boolean isMobileNO(String mobiles) {
        return mobiles != null && mobiles.matches("^1[3-9]\\d{9}$");
    }
}
