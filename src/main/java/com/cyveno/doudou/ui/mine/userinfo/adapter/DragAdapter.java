/*
 * Supplies the square image cells of the draggable grid and reorders them in place. Rows are read
 * through getData(), while getCount, getItem and the move helpers work on melist, the list given
 * to the constructor. A drag driver calls hideView on pickup, swapView each time the finger
 * crosses a cell, and showHideView on release. hidePosition is the one piece of state these calls
 * share.
 */
package com.cyveno.doudou.ui.mine.userinfo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseApplication;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.ui.index.Info.ImageInfo;
import com.cyveno.utils.DPUtil;

import java.util.List;

public class DragAdapter extends MyBaseAdapter {

    List<ImageInfo> melist;
    public DragAdapter(Context context, List<ImageInfo> adv) {
        super(context);
        melist = adv;
        setData(adv);
    }

    @Override
    public int getCount() {
        return melist != null ? melist.size() : 0;
    }

    @Override
    public ImageInfo getItem(int position) {
        return melist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * -1 means no cell is hidden; otherwise that position is drawn INVISIBLE, so it keeps its
     * space in the grid.
     */
    private int hidePosition = -1;
    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_mine_userinfo_item, null);
        }
        ImageInfo adv = (ImageInfo) getData().get(position);
        RelativeLayout layout = ViewHolder.get(convertView, R.id.layout);
        ImageView image = ViewHolder.get(convertView, R.id.image);
        ImageView user_head = ViewHolder.get(convertView, R.id.user_head);
        // Each side is a quarter of BaseApplication's width less 50dp. For example, width 1080
        // with 50dp = 150px gives 930 / 4 = 232px.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((BaseApplication.getInstance().width - DPUtil.Dp2Px(context, 50)) / 4, (BaseApplication.getInstance().width - DPUtil.Dp2Px(context, 50)) / 4);
        layout.setLayoutParams(layoutParams);
        if (adv.pic_url != null && !adv.pic_url.equals("")) {
            imageUtil.displayRadius(image, "http://203.0.113.10/pub/pic_show.jsp?file=" + adv.pic_url, context);
            // The user_head badge appears only on position 0, and only when that cell has a
            // picture.
            if (position == 0) {
                user_head.setVisibility(View.VISIBLE);
            } else {
                user_head.setVisibility(View.GONE);
            }
        } else {
            user_head.setVisibility(View.GONE);
        }
        convertView.setVisibility(position == hidePosition ? View.INVISIBLE : View.VISIBLE);// 拖动中的格子由浮层代替

        return convertView;
    }

    public void hideView(int pos) {
        hidePosition = pos;
        notifyDataSetChanged();
    }

    public void showHideView() {
        hidePosition = -1;
        notifyDataSetChanged();
    }

    public void removeView(int pos) {
        melist.remove(pos);
        notifyDataSetChanged();
    }

    /**
     * Moves the item at draggedPos to destPos and shifts the items between them. Example
     * [A,B,C,D], 0 to 2: adding A at 3 gives [A,B,C,A,D], then removing 0 gives [B,C,A,D].
     */
    public void swapView(int draggedPos, int destPos) {
        // 从前向后拖动，其他item的position前移
        if (draggedPos < destPos) {
            melist.add(destPos + 1, getItem(draggedPos));
            melist.remove(draggedPos);
        }
        // 从后向前拖动，其他item的position后移
        else if (draggedPos > destPos) {
            melist.add(destPos, getItem(draggedPos));
            melist.remove(draggedPos + 1);
        }
        // The hidden slot follows the dragged item, so its new cell stays blank under the floating
        // image. Equal positions only re-hide that cell.
        hidePosition = destPos;
        notifyDataSetChanged();
    }

}
