/*
 * Auto-advancing image carousel that wraps a ViewPager and stacks a hint view along the bottom.
 * resume posts playTask, which turns one page forward and reposts itself every delay ms; pause
 * removes it. Touch down and up pause and resume, so a drag is not interrupted. The page-change
 * listener forwards each selected position to the hint view. setData and setHintAlpha must be
 * called before setHintView, which reads both.
 */
package com.cyveno.doudou.luobo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.utils.DPUtil;

import java.lang.reflect.Field;
import java.util.List;

/**
 * 自动轮播的ViewPager，底部叠一个提示View（HintView）
 */
public class RollPagerView extends RelativeLayout {
    private ViewPager mViewPager;
    private View mHintView;
    private List<ImageInfo> mData;
    /**
     * Milliseconds between automatic page turns; it is read each time playTask reposts, so
     * setPlayDelay takes effect from the next turn.
     */
    private int delay = 3000;
    /**
     * Alpha of the hint bar's black background, from 0 (transparent) to 255 (opaque); it is only
     * applied inside setHintView.
     */
    private int alpha = 0;

    private Runnable playTask = new Runnable() {
        @Override
        public void run() {
            // The index only grows. ViewPager clamps it at the last page, so continuous play needs
            // an adapter whose count exceeds the real images; ShapeHintView maps the index back
            // with a modulo.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            postDelayed(this, delay);
        }
    };

    public RollPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mHintView != null) {
                    ((HintView) mHintView).setCurrent(position);
                }
            }
        });
    }

    public void setData(List<ImageInfo> list) {
        mData = list;
    }

    public void setPlayDelay(int delay) {
        this.delay = delay;
    }

    /** 设置翻页动画时长（替换ViewPager的Scroller） */
    public void setAnimationDurtion(final int duration) {
        try {
            // mScroller is a private ViewPager field reached by reflection. The replacement
            // ignores the duration ViewPager asks for and always uses the given one. If the field
            // cannot be found or set, the stack trace is printed and the default scroller stays.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(mViewPager, new Scroller(getContext()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int d) {
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 提示栏背景（黑色）的透明度 0-255 */
    public void setHintAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setAdapter(PagerAdapter adapter, int startPos) {
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(startPos, false);
        // resume starts auto-play only when the adapter has more than one page.
        resume();
    }

    public void setHintView(HintView hintView, boolean flag) {
        if (mHintView != null) {
            removeView(mHintView);
        }
        // hintView must be a View, because it is cast and added as a child aligned to the bottom.
        mHintView = (View) hintView;
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        addView(mHintView, lp);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.BLACK);
        bg.setAlpha(alpha);
        mHintView.setBackground(bg);
        // ShapeHintView's initView builds one dot per entry of the list passed here, so setData
        // must have run first.
        hintView.initView(flag, mData, mViewPager);
    }

    public void setHintPadding(Context context) {
        // Requires setHintView first, since it pads mHintView.
        mHintView.setPadding(0, DPUtil.Dp2Px(context, 8), 0, DPUtil.Dp2Px(context, 8));
    }

    public void pause() {
        removeCallbacks(playTask);
    }

    public void resume() {
        // Removing the task first means repeated resume calls never stack two playTask posts.
        pause();
        if (mViewPager.getAdapter() != null && mViewPager.getAdapter().getCount() > 1) {
            postDelayed(playTask, delay);
        }
    }

    // 手指按住时暂停轮播
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touch down stops auto-play, and lift or cancel restarts it with the full delay. The
        // event still goes on to the ViewPager in every case.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            pause();
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            resume();
        }
        return super.dispatchTouchEvent(ev);
    }
}
