/*
 * Search screen that takes a keyword, records it in a short history kept in SharedPreferences, and
 * passes the query, the chosen search type and the school id to GoodsListActivity before
 * finishing. The history is one comma-joined string stored under GOODS_HISTORY. Each entry is the
 * typed text with the one-character type appended, newest first, capped at MAX_HISTORY_SIZE.
 * Reading, saving and deleting each re-split that string, and readSearchHistory also shows or
 * hides the history panel. When the screen is opened from IndexFragment, the history appears only
 * after an entry animation swaps the school name for the cancel button.
 */
package com.cyveno.doudou.ui.index;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.BaseActivity;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.view.popupwindow.SearchTypePopupWindow;
import com.cyveno.utils.UIHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 搜索
 */

public class SearchActivity extends BaseActivity {
    @ViewInject(R.id.history_lv)
    private ListView history_lv;
    @ViewInject(R.id.search_et)
    private EditText search_et;
    @ViewInject(R.id.cancle)
    private TextView cancle;
    @ViewInject(R.id.delete)
    private ImageView delete;
    @ViewInject(R.id.history_ll)
    private LinearLayout history_ll;
    @ViewInject(R.id.search_ll)
    private LinearLayout search_ll;
    @ViewInject(R.id.serch_type_image)
    private ImageView serch_type_image;
    @ViewInject(R.id.serch_type_image_layout)
    private LinearLayout serch_type_image_layout;
    @ViewInject(R.id.school_name)
    private TextView school_name;
    @ViewInject(R.id.search_title)
    private LinearLayout search_title;

    /**
     * Entries as stored, each ending in its type character, e.g. "shoes1" for text "shoes" with
     * type "1".
     */
    private List<String> dataList;
    private HistoryAdapter adapter;
    private SearchTypePopupWindow searchTypeWindow = null;
    /**
     * Search type sent to the goods list and appended to saved records; "1" is the goods search,
     * and any other value picked from the popup switches to the user search hint.
     */
    private String type = "1";
    private String school_id = "";
    private String befrom;
    private String name;
    /**
     * Natural widths measured in onCreate, used as the start and end values of the entry
     * animation.
     */
    private int school_name_width;
    private int cancle_width;
    private static final String GOODS_HISTORY = "goods_history.db";
    private static final int MAX_HISTORY_SIZE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_search);
        ViewUtils.inject(this);
        initevent();
        befrom = getIntent().getStringExtra("befrom");
        school_id = getIntent().getStringExtra("school_id");
        // The intent must carry befrom: equals is called on it directly, so a missing extra throws
        // here.
        if (befrom.equals("IndexFragment")) {
            name = getIntent().getStringExtra("name");
            school_name.setText(name);
            // Widths are measured now, before layout has run, so the animation has real start and
            // end values.
            school_name_width = getViewWidth(school_name);
            cancle_width = getViewWidth(cancle);
            EnterAnimation();
        } else {
            school_name.setVisibility(View.GONE);
            cancle.setVisibility(View.VISIBLE);
            history_ll.setVisibility(View.VISIBLE);
            initHistory();
        }

    }

    /**
     * Measures with UNSPECIFIED specs so the view reports its natural width before it has been
     * laid out; in onCreate getWidth would still be 0.
     */
    private int getViewWidth(View vp) {
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        vp.measure(w, h);
        return vp.getMeasuredWidth();
    }

    /**
     * Runs two 600 ms animations together. The school name shrinks from its measured width to 0
     * while the cancel button grows from 0 to its own width, by rewriting the layout width on each
     * frame. Only the end of the cancel animation shows and loads the history, so the list appears
     * once the swap has finished.
     */
    private void EnterAnimation() {
        ValueAnimator nameAnimator = ValueAnimator.ofInt(school_name_width, 0);
        nameAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int w = (int) valueAnimator.getAnimatedValue();
                school_name.getLayoutParams().width = w;
                // Changing the LayoutParams width has no visible effect until a new layout pass is
                // requested.
                school_name.requestLayout();

            }
        });
        ValueAnimator cancleAnimator = ValueAnimator.ofInt(0, cancle_width);
        cancleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int w = (int) valueAnimator.getAnimatedValue();
                cancle.getLayoutParams().width = w;
                cancle.requestLayout();
            }
        });
        cancleAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                history_ll.setVisibility(View.VISIBLE);
                initHistory();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        nameAnimator.setDuration(600);
        nameAnimator.start();
        cancleAnimator.setDuration(600);
        cancleAnimator.start();
    }

    private void initevent() {
        search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the search key acts. The emptiness check strips spaces so a blank query is
                // not saved, but the saved record keeps its spaces while the query sent on has
                // every space removed: " a b" with type "1" is stored as " a b1" and searched as
                // "ab". toTrade runs even for a blank query.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(search_et.getText().toString().replaceAll(" ", ""))) {
                        saveSearchHistory(search_et.getText().toString() + type);
                    }
                    toTrade(search_et.getText().toString().replaceAll(" ", ""));
                }
                // Returning false leaves the event to the default editor handling as well.
                return false;
            }
        });
    }

    @OnClick({R.id.serch_type_image, R.id.delete, R.id.cancle, R.id.clean_serch_history})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.serch_type_image:
                // The icon toggles the popup: tapping it while the popup is shown dismisses it and
                // drops the reference, so the next tap builds a new one.
                if (searchTypeWindow != null && searchTypeWindow.isShowing()) {
                    searchTypeWindow.dismiss();
                    searchTypeWindow = null;
                } else
                    showPopupWindow();
                break;
            case R.id.delete:
                search_et.setText("");
                break;
            case R.id.cancle:
                finish();
                break;
            case R.id.clean_serch_history:
                // ClearHistory already rebuilds the list through initHistory; updateHistoryView
                // then reloads it once more.
                ClearHistory();
                updateHistoryView();
                break;
        }
    }

    /**
     * Builds a new popup on every call. Picking an item stores the type, sets the icon and the
     * hint to match (goods keyword for "1", user nickname or phone number otherwise) and closes
     * the window.
     */
    private void showPopupWindow() {
        searchTypeWindow = new SearchTypePopupWindow(mContext);
        searchTypeWindow.setClickListener(new SearchTypePopupWindow.OnClickListener() {
            @Override
            public void onPopClick(String popType) {
                type = popType;
                if (type.equals("1")) {
                    serch_type_image.setImageResource(R.drawable.icon_goods_nor);
                    search_et.setHint("请输入宝贝关键字");
                } else {
                    serch_type_image.setImageResource(R.drawable.icon_goods_sel);
                    search_et.setHint("请输入用户昵称或手机号码");
                }
                searchTypeWindow.dismiss();
                searchTypeWindow = null;
            }
        });
        searchTypeWindow.showAsDropDown(serch_type_image_layout);
    }

    private void updateHistoryView() {
        dataList = readSearchHistory();
        adapter = new HistoryAdapter(mContext, dataList);
        history_lv.setAdapter(adapter);
    }

    public void onPause() {
        // Dismisses an open type popup before pausing, so the window is not left showing over a
        // paused activity.
        if (searchTypeWindow != null && searchTypeWindow.isShowing()) {
            searchTypeWindow.dismiss();
            searchTypeWindow = null;
        }
        super.onPause();
    }

    private void initHistory() {
        // Also caps the search box at 100 characters through UIHelper, so initHistory must run
        // before the user types.
        UIHelper.setEditMaxLengh(search_et, 100);
        dataList = readSearchHistory();
        adapter = new HistoryAdapter(mContext, dataList);
        history_lv.setAdapter(adapter);
    }

    /**
     * Finishing right after starting the goods list means going back from that list does not
     * return to this screen.
     */
    private void toTrade(String searchContent) {
        Bundle bundle = new Bundle();
        bundle.putString("search_name", searchContent);
        bundle.putString("search_type", type);
        bundle.putString("school_id", school_id);
        UIHelper.startActivity(mContext, GoodsListActivity.class, bundle);
        finish();
    }

    /**
     * An empty stored value gives an empty list and hides the panel. split drops trailing empty
     * strings, so a stored "a1," reads back as the single entry "a1". Every call also sets the
     * panel visibility as a side effect.
     */
    private List<String> readSearchHistory() {
        SharedPreferences sp = getSharedPreferences(GOODS_HISTORY, 0);
        String longhistory = sp.getString(GOODS_HISTORY, "");
        String tmpHistory[];
        ArrayList<String> history = new ArrayList<String>();
        if (!"".equals(longhistory)) {
            tmpHistory = longhistory.split(",");
            history = new ArrayList<String>(Arrays.asList(tmpHistory));
            ;
        }
        if (history.size() == 0) {
            history_ll.setVisibility(View.GONE);
        } else {
            history_ll.setVisibility(View.VISIBLE);
        }
        return history;
    }

    /**
     * Moves record to the front, removing an earlier equal entry, and writes the list back
     * comma-joined. Each call adds at most one entry, so dropping only the last one is enough to
     * stay within MAX_HISTORY_SIZE. Example: stored "b1,a1", saving "a1" gives "a1,b1".
     */
    private void saveSearchHistory(String record) {
        if (record.length() < 1 || record.contains(",")) {// 记录以逗号分隔：含逗号的词不记
            return;
        }
        SharedPreferences sp = getSharedPreferences(GOODS_HISTORY, 0);
        String longhistory = sp.getString(GOODS_HISTORY, "");
        String tmpHistory[];
        // On an empty store split yields one empty string, so the first save of "x1" writes "x1,".
        // The trailing empty piece is dropped again when the history is read.
        tmpHistory = longhistory.split(",");
        ArrayList<String> history = new ArrayList<String>(Arrays.asList(tmpHistory));
        if (history.size() > 0) {
            for (int i = 0; i < history.size(); i++) {
                if (record.equals(history.get(i))) {
                    history.remove(i);
                    break;
                }
            }
            history.add(0, record);
        }
        if (history.size() > 0) {
            if (history.size() > MAX_HISTORY_SIZE) {
                history.remove(history.size() - 1);
            }
            StringBuilder longString = new StringBuilder();
            for (int i = 0; i < history.size(); i++) {
                longString.append(",").append(history.get(i));
            }
            // The builder puts a comma before every entry; substring(1) removes the leading one.
            sp.edit().putString(GOODS_HISTORY, longString.toString().substring(1)).commit();
        } else {
            sp.edit().putString(GOODS_HISTORY, record).commit();
        }
    }

    /**
     * Clearing removes every key in this preferences file. initHistory then reads an empty store,
     * which hides the history panel.
     */
    private void ClearHistory() {
        SharedPreferences pref = mContext.getSharedPreferences(GOODS_HISTORY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
        initHistory();
    }

    /**
     * Removes the first entry equal to name, which must include the type character. If nothing is
     * left, the whole file is cleared through ClearHistory instead of an empty list being written.
     */
    private void DeleteHistory(String name) {
        SharedPreferences sp = getSharedPreferences(GOODS_HISTORY, 0);
        String longhistory = sp.getString(GOODS_HISTORY, "");
        String tmpHistory[];
        tmpHistory = longhistory.split(",");
        ArrayList<String> history = new ArrayList<String>(Arrays.asList(tmpHistory));
        for (int i = 0; i < history.size(); i++) {
            if (name.equals(history.get(i))) {
                history.remove(i);
                break;
            }
        }
        if (history.size() > 0) {
            StringBuilder longString = new StringBuilder();
            for (int i = 0; i < history.size(); i++) {
                longString.append(",").append(history.get(i));
            }
            sp.edit().putString(GOODS_HISTORY, longString.toString().substring(1)).commit();
            updateHistoryView();
        } else {
            ClearHistory();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each row shows an entry without its trailing type character, in item_history_tv for type "1"
     * and in item_history_tv2 otherwise. Both text views get the same click handler.
     */
    private class HistoryAdapter extends MyBaseAdapter {
        public HistoryAdapter(Context context, List dataList) {
            super(context);
            setData(dataList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_index_search_item, null);
            }

            TextView item_history_tv = ViewHolder.get(convertView, R.id.item_history_tv);
            TextView item_history_tv2 = ViewHolder.get(convertView, R.id.item_history_tv2);
            ImageView delete_history = ViewHolder.get(convertView, R.id.delete_history);
            final String content = (String) getData().get(position);
            // Every entry must be at least one character long, since its last character is taken
            // as the type.
            item_history_tv.setText(content.substring(0, content.length() - 1));
            item_history_tv2.setText(content.substring(0, content.length() - 1));
            if (content.substring(content.length() - 1, content.length()).equals("1")) {
                item_history_tv.setVisibility(View.VISIBLE);
                item_history_tv2.setVisibility(View.GONE);
            } else {
                item_history_tv2.setVisibility(View.VISIBLE);
                item_history_tv.setVisibility(View.GONE);
            }
            item_history_tv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping restores the saved type, fills the box and moves the cursor to the
                    // end. It then re-saves the record so it moves to the top and runs the search,
                    // which finishes this screen.
                    type = content.substring(content.length() - 1, content.length());
                    search_et.setText(content.substring(0, content.length() - 1));
                    search_et.setSelection(content.substring(0, content.length() - 1).length());
                    saveSearchHistory(content.substring(0, content.length() - 1) + type);
                    updateHistoryView();
                    toTrade(content.substring(0, content.length() - 1));
                }
            });
            item_history_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    type = content.substring(content.length() - 1, content.length());
                    search_et.setText(content.substring(0, content.length() - 1));
                    search_et.setSelection(content.substring(0, content.length() - 1).length());
                    saveSearchHistory(content.substring(0, content.length() - 1) + type);
                    updateHistoryView();
                    toTrade(content.substring(0, content.length() - 1));
                }
            });
            delete_history.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // content is the full stored entry including its type character, which is what
                    // DeleteHistory compares against.
                    DeleteHistory(content);
                }
            });
            return convertView;
        }
    }
}
