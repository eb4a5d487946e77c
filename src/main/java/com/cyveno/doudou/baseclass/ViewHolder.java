/*
 * Caches child-view lookups for a list row in a SparseArray stored as the row view's tag, so
 * findViewById runs once per id for each recycled row.
 */
package com.cyveno.doudou.baseclass;

import android.util.SparseArray;
import android.view.View;

/**
 * 列表项控件缓存，存在 convertView 的 tag 里
 */
public class ViewHolder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        // The row's tag must not be used for anything else, since it is cast to this cache.
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }
}
