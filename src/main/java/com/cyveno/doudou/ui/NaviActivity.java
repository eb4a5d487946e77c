package com.cyveno.doudou.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 可 继承 此Activity 来 初始化 进入页面。
 * 实现 jumpToActivity 方法,编写自己需要跳转的 逻辑即可
 * 添加/修改 加载 到ViewPager中 的 View  到 initView 方法中
 *
 */

public abstract class NaviActivity extends BaseActivity {
    /**
     * 左右滑动的ViewPager
     */
    public ViewPager navi_viewpager = null;
    public NaviViewPagerAdapter adapter = null;
    public List<View> views = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.navi);
        navi_viewpager = (ViewPager) findViewById(R.id.navi_viewpager);
    }

    /**
     * 初始化 view
     */
    public void initView(int[] images) {
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < images.length; i++) {
            ImageView layout = new ImageView(this);
            layout.setBackgroundColor(getResources().getColor(android.R.color.white));
            layout.setLayoutParams(mParams);
            layout.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layout.setImageResource(images[i]);
            views.add(layout);
        }
        adapter = new NaviViewPagerAdapter(views);
        navi_viewpager.setAdapter(adapter);
        navi_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // 在最后一页停下且没有发生滑动时跳转
                        if (navi_viewpager.getCurrentItem() == navi_viewpager.getAdapter().getCount() - 1 && !misScrolled) {
                            jumpToActivity();
                            NaviActivity.this.finish();
                        }

                        misScrolled = true;
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        misScrolled = false;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        misScrolled = true;
                        break;
                }
            }
        });

    }

    private boolean misScrolled;

    /**
     * 维护跳转页面
     */
    public abstract void jumpToActivity();

}
