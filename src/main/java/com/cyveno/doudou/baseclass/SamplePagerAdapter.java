/*
 * Pager adapter for viewing pictures full size. Each page is a fresh ImageView filled through
 * ImageUtil from the item's pic_url; it is added to the container on instantiate and removed on
 * destroy. Relative picture names are turned into an absolute address on the picture server before
 * loading.
 */
package com.cyveno.doudou.baseclass;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.utils.glide.ImageUtil;

import java.util.List;

/**
 * 查看大图
 */
public class SamplePagerAdapter extends PagerAdapter {

    private Context context;
    private List<ImageInfo> list;
    private ImageUtil imageUtil;

    public SamplePagerAdapter(Context context, List<ImageInfo> list) {
        this.context = context;
        this.list = list;
        this.imageUtil = new ImageUtil(context);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return list == null ? 0 : list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so identity is the match test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String url = list.get(position).pic_url;
        // Anything not starting with http is treated as a file name and appended to the
        // picture-show address; absolute URLs pass through unchanged.
        if (url == null || !url.startsWith("http")) {
            url = "http://203.0.113.10/pub/pic_show.jsp?file=" + url;
        }
        imageUtil.displayUncropped(imageView, url);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
