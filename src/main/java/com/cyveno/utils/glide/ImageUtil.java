/*
 * Loads images into ImageView widgets with Glide using preset placeholder and error drawables, in
 * several styles: center-cropped, cropped with rounded corners, head pictures, or unstyled. Each
 * display method first checks that it runs on the main thread and that a context is held, and
 * otherwise silently skips the load.
 */
package com.cyveno.utils.glide;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.util.Util;
import com.cyveno.doudou.R;

public class ImageUtil {

    /**
     * The application context is kept, so a held instance does not pin an activity.
     */
    public Context mContext;

    //加载图片错误时的显示图标
    public int errorImage;
    /**
     * Drawable shown while loading; errorImage is shown when loading fails.
     */
    public int defaultImage;
    public int headdefaultImage;

    /**
     * Both placeholder and error use the banner no-image drawable.
     */
    public ImageUtil(Context context) {
        headdefaultImage = R.drawable.icon_head;
        //加载图片错误时的显示图标
        defaultImage = R.drawable.banner1_noimg;
        errorImage = R.drawable.banner1_noimg;
        mContext = context.getApplicationContext();
    }


    /**
     * One drawable serves as both placeholder and error image.
     */
    public ImageUtil(Context context ,int defaultimg) {
        headdefaultImage = R.drawable.icon_head;
        //加载图片错误时的显示图标
        defaultImage = defaultimg;
        errorImage = defaultimg;
        mContext = context.getApplicationContext();
    }

    public ImageUtil(Context context ,int defaultimg ,int errorimg) {
        headdefaultImage = R.drawable.icon_head;
        //加载图片错误时的显示图标
        defaultImage = defaultimg;
        errorImage = errorimg;
        mContext = context.getApplicationContext();
    }

    public void display(ImageView container, String url) {
        // Off the main thread nothing loads and no placeholder is set.
        if (Util.isOnMainThread() && mContext != null) {
            Glide.with(mContext)
                    .load(url)
                    .placeholder(defaultImage)
                    .error(errorImage)
                    .transform(new CenterCrop(mContext))
                    .into(container);
        }
    }
    /**
     * defImage overrides both placeholder and error for this call only; the fields are unchanged.
     */
    public void display(ImageView container, String url,int defImage) {
        if (Util.isOnMainThread() && mContext != null) {
            Glide.with(mContext)
                    .load(url)
                    .placeholder(defImage)
                    .error(defImage)
                    .transform(new CenterCrop(mContext))
                    .into(container);
        }
    }

    /**
     * The passed context builds the transforms while mContext drives Glide; a null context skips
     * the load.
     */
    public void displayRadius(ImageView container, String url,Context context) {
        if (Util.isOnMainThread() && mContext != null &&  context != null) {
            Glide.with(mContext)
                    .load(url)
                    //居中裁剪并加圆角
                    .placeholder(defaultImage)
                    .error(errorImage)
                    .transform(new CenterCrop(context), new GlideRoundTransform(context, 5)).into(container);
        }
    }

    /**
     * No placeholder, error image or transform is applied.
     */
    public void displayPlain(ImageView container, String url) {
        if (Util.isOnMainThread() && mContext != null) {
            Glide.with(mContext)
                    .load(url)
                    .into(container);
        }
    }

    /**
     * Uses the head icon for both placeholder and error, whichever constructor built this
     * instance.
     */
    public void displayHead(ImageView container, String url) {
        if (Util.isOnMainThread() && mContext != null) {
            Glide.with(mContext)
                    .load(url)
                    .placeholder(headdefaultImage)
                    .error(headdefaultImage)
                    .transform(new CenterCrop(mContext))
                    .into(container);
        }
    }

    /**
     * Keeps placeholder and error images but applies no crop transform.
     */
    public void displayUncropped(ImageView container, String url) {
        if (Util.isOnMainThread() && mContext != null) {
            Glide.with(mContext)
                    .load(url)
                    .placeholder(defaultImage)
                    .error(errorImage)
                    .into(container);
        }
    }


}
