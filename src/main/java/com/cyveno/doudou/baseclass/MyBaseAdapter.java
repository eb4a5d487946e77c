/*
 * Generic list adapter base. It holds the rows in a list that is never null and serves count and
 * items to the list view from it. getView is left to subclasses, which can use inflater, imageUtil
 * and itemBtnClickListener. setData replaces the list and addData appends a page; both call
 * notifyDataSetChanged so the view redraws.
 */
package com.cyveno.doudou.baseclass;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.cyveno.utils.glide.ImageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected ImageUtil imageUtil;
    protected OnItemBtnClickListener itemBtnClickListener;
    private List<T> data = new ArrayList<T>();

    public MyBaseAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageUtil = new ImageUtil(context);
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        // Keeps the caller's list itself rather than a copy, so later addData calls append into
        // that same list; null becomes an empty list.
        this.data = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    /**
     * 追加一页数据
     */
    public void addData(List<T> list) {
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getData().size();
    }

    @Override
    public Object getItem(int position) {
        return getData().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay with an item when the data changes.
        return position;
    }

    public void setItemBtnClickListener(OnItemBtnClickListener itemBtnClickListener) {
        this.itemBtnClickListener = itemBtnClickListener;
    }

    /**
     * 列表项内按钮点击
     */
    public interface OnItemBtnClickListener {
        /**
         * Rows can report either one value or a pair of values to the listener.
         */
        void itemBtnClick(Object obj);

        void itemBtnClick(Object obj1, Object obj2);
    }
}
