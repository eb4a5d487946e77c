/*
 * Binds MineAddress records to address rows and forwards button taps to the owner's Onclick
 * callback with a numeric action code: 2 for edit, 3 for delete and 4 for set-default. befrom
 * selects the row background, and only the exact string "MineUserInfoActivity" gets the main_color
 * fill. Every bind reassigns the listeners, so a recycled row always reports the address it
 * currently shows.
 */
package com.cyveno.doudou.ui.mine.userinfo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyveno.doudou.R;
import com.cyveno.doudou.baseclass.MyBaseAdapter;
import com.cyveno.doudou.baseclass.ViewHolder;
import com.cyveno.doudou.ui.mine.userinfo.info.MineAddress;

import java.util.List;

public class MineAddressAdapter extends MyBaseAdapter {

    /**
     * Receives every row action. It must be non-null, because the click handlers call it without a
     * check.
     */
    private Onclick onclick;
    private String befrom;

    public interface Onclick {
        void onAddressOperate(MineAddress addr, int type);
    }

    public MineAddressAdapter(Context context, List<MineAddress> adv, Onclick onclick, String befrom) {
        super(context);
        setData(adv);
        this.befrom = befrom;
        this.onclick = onclick;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_mine_userinfo_address_item, null);
        }
        // final, so the click listeners below capture this row's address.
        final MineAddress adress = (MineAddress) getData().get(position);
        LinearLayout layout = ViewHolder.get(convertView, R.id.layout);
        // befrom must not be null, since equals is called on it.
        if (!befrom.equals("MineUserInfoActivity")) {
            layout.setBackground(context.getResources().getDrawable(R.drawable.btn_bgbw_white));
        } else {
            layout.setBackgroundColor(context.getResources().getColor(R.color.main_color));
        }
        TextView user_name = ViewHolder.get(convertView, R.id.user_name);
        TextView phone_no = ViewHolder.get(convertView, R.id.phone_no);
        TextView addr = ViewHolder.get(convertView, R.id.address);
        TextView set_default = ViewHolder.get(convertView, R.id.set_default);
        TextView delete = ViewHolder.get(convertView, R.id.delete);
        TextView edit = ViewHolder.get(convertView, R.id.edit);

        user_name.setText(adress.deliveryName);
        phone_no.setText(adress.deliveryPhone);
        addr.setText(adress.deliveryAddr);

        // isDefault must be non-null. Only "1" counts as default; any other value shows the
        // set-default prompt.
        if (adress.isDefault.equals("1")) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.icon_radio_selected);
            // setCompoundDrawables draws nothing unless bounds are set, so the icon gets its
            // intrinsic width and minimum height.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getMinimumHeight());
            set_default.setCompoundDrawables(drawable, null, null, null);//只放左边
            set_default.setText("默认地址");
            set_default.setTextColor(context.getResources().getColor(R.color.maintab_text_selected_color));
        } else {
            Drawable drawable = context.getResources().getDrawable(R.drawable.icon_radio_normal);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getMinimumHeight());
            set_default.setCompoundDrawables(drawable, null, null, null);//只放左边
            set_default.setText("设为默认");
            set_default.setTextColor(context.getResources().getColor(R.color.maintab_text_normal));
        }

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete and edit fire every time, whatever the address's default state.
                onclick.onAddressOperate(adress, 3);
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onclick.onAddressOperate(adress, 2);

            }
        });
        set_default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping an address that is already the default sends nothing, so code 4 only
                // arrives for non-default entries.
                if (!adress.isDefault.equals("1")) {
                    onclick.onAddressOperate(adress, 4);
                }
            }
        });
        return convertView;
    }


}
