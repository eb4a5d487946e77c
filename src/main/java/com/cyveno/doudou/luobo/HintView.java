/*
 * Contract for carousel position indicators. initView builds the indicator from an image list and
 * a pager, and setCurrent then moves the shown position.
 */
package com.cyveno.doudou.luobo;

import android.support.v4.view.ViewPager;

import com.cyveno.doudou.ui.index.Info.ImageInfo;

import java.util.List;

/**提示view接口
 *
 */
public interface HintView {

    /**设置当前位置
     * @param which
     */
    public void setCurrent(int which);
    public void initView(boolean flag, List<ImageInfo> list, ViewPager mViewPager);

}
