/*
 * Reports each scroll offset: it stores the offset in IndexFragment.scrooly and tells the StopCall
 * registered through setCallback which limits the offset has passed. stopCall is static, so the
 * last callback set serves every instance and must be set before the first scroll. The four limits
 * come from the setters and default to 0.
 */
package com.cyveno.doudou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.cyveno.doudou.ui.index.IndexFragment;

public class MyScrollView extends ScrollView {

    private static StopCall stopCall;
    private int title_height;
    private int goods_height;
    private int totop_start;
    private int totop_end;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getTitle_height() {
        return title_height;
    }

    public void setTitle_height(int title_height) {
        this.title_height = title_height;
    }

    public int getGoods_height() {
        return goods_height;
    }

    public void setGoods_height(int goods_height) {
        this.goods_height = goods_height;
    }


    public int getTotop_start() {
        return totop_start;
    }

    public void setTotop_start(int totop_start) {
        this.totop_start = totop_start;
    }

    public int getTotop_end() {
        return totop_end;
    }

    public void setTotop_end(int totop_end) {
        this.totop_end = totop_end;
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Written before the callbacks run, so they can read the new offset there.
        IndexFragment.scrooly = t;
        // Limits are checked from the largest down. At or past totop_end only stopSlide3(true)
        // runs; at or past totop_start only stopSlide3(false) runs. Example with totop_start 800,
        // goods 600, title 200 and t = 300: stopSlide3 gets false, stopSlide gets false, then
        // stopSlide2(300, 200, true) runs.
        if (t >= totop_end) {
            stopCall.stopSlide3(t, totop_start, totop_end, true);
        } else if (t >= totop_start) {
            stopCall.stopSlide3(t, totop_start, totop_end, false);
        } else {
            stopCall.stopSlide3(t, totop_start, totop_end, false);
            if (t >= goods_height) {
                stopCall.stopSlide(true);
            } else {
                stopCall.stopSlide(false);
                if (t >= title_height) {
                    stopCall.stopSlide2(t, title_height, true);
                } else {
                    stopCall.stopSlide2(t, title_height, false);
                }
            }
        }

    }

    public static void setCallback(StopCall stop) {
        stopCall = stop;
    }

    public interface StopCall {
        void stopSlide(boolean flag);

        void stopSlide2(int scrolly, int scrollheight, boolean flag);

        void stopSlide3(int scrolly, int totopstart, int totopend, boolean flag);
    }
}
