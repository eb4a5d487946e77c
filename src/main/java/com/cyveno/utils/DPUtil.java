/*
 * Converts dp to pixels, rounding to the nearest value. For example, 5dp at density 1.5 gives 7.5
 * + 0.5, which is 8px.
 */
package com.cyveno.utils;

import android.content.Context;

public class DPUtil {

    public static int Dp2Px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
