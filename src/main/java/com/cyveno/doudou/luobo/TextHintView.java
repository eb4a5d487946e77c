/*
 * Text indicator for a carousel that shows "current/total" and, when the flag is set, a
 * single-line title to its left. initView must run before setCurrent, because it stores the page
 * count and creates the counter TextView. It then shows the pager's current item straight away.
 * Positions are wrapped by the list length, so the counter keeps working with a looping pager
 * whose positions run far past the list size.
 */
package com.cyveno.doudou.luobo;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveno.doudou.ui.index.Info.ImageInfo;

import java.util.List;

/**
 *  带有数字显示的提示
 */
public class TextHintView extends LinearLayout implements HintView {
    private TextView tv, title;
    private int length;
    private List<ImageInfo> list;
    private boolean flag;
    public TextHintView(Context context) {
        super(context);
    }

    public TextHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initView(boolean flag, List<ImageInfo> list,
                             ViewPager mViewPager) {
        // length is the size of the image list, not the pager's page count, so the counter shows
        // real image numbers even when the adapter duplicates views.
        length = list.size();
        this.flag = flag;
        this.list = list;
        setOrientation(HORIZONTAL);
        if (flag) {
            setGravity(Gravity.CENTER_VERTICAL);
            title = new TextView(getContext());
            // A weight of 1 lets the title fill the width the counter leaves free, and an ellipsis
            // cuts it off when it is too long.
            LayoutParams dotlp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    1.0f);

            title.setLayoutParams(dotlp);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            title.setTextColor(Color.WHITE);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setSingleLine(true);
            addView(title);
        } else {
            setGravity(Gravity.CENTER);
        }
        tv = new TextView(getContext());
        LayoutParams dotlp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dotlp.setMargins(10, 0, 5, 0);
        tv.setLayoutParams(dotlp);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTextColor(Color.WHITE);

        addView(tv);
        setCurrent(mViewPager.getCurrentItem());
    }

    @Override
    public void setCurrent(int current) {
        // This check avoids a modulo by zero on an empty list. For example, length 3 and current 7
        // give 7 % 3 + 1, which shows as 2/3.
        if (length >= 1) {
            tv.setText(((current % length) + 1) + "/" + length);
        }
    }

}
