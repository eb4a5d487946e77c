/*
 * Feeds a ViewPager carousel with one ImageView per image entry and makes the carousel loop
 * endlessly. setData builds every view up front, loads each picture through ImageUtil and wires a
 * click that opens the entry's link in WebActivity. getCount reports a huge page count once there
 * are two or more views. instantiateItem maps each pager position back onto the view list by
 * modulo and detaches a view from its old parent if it is still attached.
 */
package com.cyveno.doudou.luobo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.ui.WebActivity;
import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.utils.UIHelper;
import com.cyveno.utils.glide.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class LunboAdapter extends PagerAdapter {
    private Context context;
    private List<ImageView> views;
    private ImageUtil imageUtil;

    public LunboAdapter(Context context, List<ImageInfo> list) {
        this.context = context;
        imageUtil = new ImageUtil(context, R.drawable.banner2_noimg);
        setData(list);
    }

    /**
     * Calling this overload selects the banner1 placeholder image instead of the banner2 one.
     */
    public LunboAdapter(Context context, List<ImageInfo> list,int flag) {
        this.context = context;
        imageUtil = new ImageUtil(context, R.drawable.banner1_noimg);
        setData(list);
    }

    /**
     * Replaces the whole view list; the list argument must be non-null, and the new views show
     * only after notifyDataSetChanged.
     */
    public void setData(List<ImageInfo> list) {
        views = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            final ImageInfo lunbo = list.get(i);
            final ImageView view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null or empty link makes the click do nothing.
                    if(lunbo.pic_link_url!=null&&!lunbo.pic_link_url.equals("")){
                        Bundle bundle = new Bundle();
                        bundle.putString("url", lunbo.pic_link_url);
                        UIHelper.startActivity(context,
                                WebActivity.class, bundle);
                    }

                }
            });
            imageUtil.display(view, lunbo.pic_url);
            views.add(view);
        }
        // 只有两张时再复制一份，保证循环滑动时视图不重复使用
        if (list.size()==2){
            // Example: images A and B give views A, B, A2 and B2. Positions 0 to 3 then map to
            // four distinct views, so a page and its neighbours, which the pager keeps attached
            // together, never share one ImageView.
            for (int i = 0; i < list.size(); i++) {
                final ImageInfo lunbo = list.get(i);
                final ImageView view = new ImageView(context);
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(lunbo.pic_link_url!=null&&!lunbo.pic_link_url.equals("")){
                            Bundle bundle = new Bundle();
                            bundle.putString("url", lunbo.pic_link_url);
                            UIHelper.startActivity(context,
                                    WebActivity.class, bundle);
                        }

                    }
                });
                imageUtil.display(view, lunbo.pic_url);
                views.add(view);
            }
        }
    }

    /**
     * Nothing is removed here; instead, instantiateItem detaches a view from its previous parent
     * before adding it again.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (views.size() == 0) {
            return null;
        }
        // Modulo maps the huge position range onto the views; for example, position 6 with 4 views
        // uses view 2.
        ViewGroup vp = (ViewGroup) views.get(position % views.size())
                .getParent();
        if (vp != null) {
            vp.removeView(views.get(position % views.size()));
        }
        container.addView(views.get(position % views.size()));
        return views.get(position % views.size());
    }

    @Override
    public int getCount() {
        // Two or more views report Integer.MAX_VALUE pages so the carousel can loop. One view
        // gives a single fixed page, and no views give an empty pager.
        return views.size() > 1 ? Integer.MAX_VALUE : views.size();
    }
//	返回视图的位置，值等于-2表示此视图需要被移除
    @Override
    public int getItemPosition(Object object) {
        // Marking every page as gone makes notifyDataSetChanged rebuild all pages from the current
        // view list.
        return POSITION_NONE;
    }
//	通知刷新数据
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // An identity check is enough because instantiateItem returns the view itself as the page
        // key.
        return arg0 == arg1;
    }
}
