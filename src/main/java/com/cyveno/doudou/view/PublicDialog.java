/*
 * Builds a Dialog from dialog_public_layout with a title, a message, a divider and cancel and sure
 * buttons, and exposes those views for styling. All views are looked up in the constructor, so
 * every setter can be used before show. Each button dismisses the dialog first, then calls its
 * listener if one is set. Setting the text of a button or the title also makes it visible.
 */
package com.cyveno.doudou.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import com.cyveno.doudou.R;

public class PublicDialog {

    /**
     * 标题
     */
    public TextView title;
    /**分割线**/
    public View line;
    /**
     * 内容
     */
    public TextView content;
    /**
     * 取消
     */
    public TextView cancel;
    /**
     * 确定
     */
    public TextView sure;
    private Context mContext;
    public Dialog dialog;

    public PublicDialog(Context context) {
        this.mContext = context;
        initDialog();

    }

    private void initDialog() {
        dialog = new Dialog(mContext, R.style.common_dialog_style);
        dialog.setContentView(R.layout.dialog_public_layout);

        title = (TextView) dialog.findViewById(R.id.dialog_title);
        content = (TextView) dialog.findViewById(R.id.dialog_content);
        // Fake bold thickens the strokes of the current typeface. The message and both buttons
        // start bold; the title does not.
        TextPaint tp = content.getPaint();
        tp.setFakeBoldText(true);
        line = dialog.findViewById(R.id.line);
        cancel = (TextView) dialog.findViewById(R.id.dialog_cancel);
        TextPaint tp1 = cancel.getPaint();
        tp1.setFakeBoldText(true);
        sure = (TextView) dialog.findViewById(R.id.dialog_sure);
        TextPaint tp2 = sure.getPaint();
        tp2.setFakeBoldText(true);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss comes before the callback, so the dialog is already closed when the
                // callback runs.
                dialog.dismiss();
                if(cancelClick!=null){
                	cancelClick.cancelClick();
                }
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(sureClick!=null){
                	sureClick.sureClick();
                }
                
            }
        });
    }

    public void show() {
        // show and dismiss act only when the state would change; otherwise they do nothing.
        if(dialog!=null && !dialog.isShowing()){
            dialog.show();
        }
    }

    public void dismiss() {
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    public void setContentTx(String contentTx) {
        content.setText(contentTx);
    }

    /**
     * Single-argument Html.fromHtml is deprecated on newer APIs, hence the suppression. The text
     * is parsed as HTML markup.
     */
    @SuppressWarnings("deprecation")
    public  void  setContentTxHtml(String contentTx){
        content.setText(Html.fromHtml(contentTx));
    }
    public void setTitleTxGravity(int gravity){
        title.setGravity(gravity);
    }
    public void setContentTxStyle(boolean falg) {
        TextPaint tp = content.getPaint();
        tp.setFakeBoldText(falg);
    }

    public void setContentTxGravity(int gravity){
        content.setGravity(gravity);
    }
    public void setSureTx(String sureTx) {
        sure.setText(sureTx);
        sure.setVisibility(View.VISIBLE);
    }

    public void setCanceTx(String CanceTx) {
        cancel.setText(CanceTx);
        cancel.setVisibility(View.VISIBLE);
    }
    /**
     * For a one-button dialog: hides cancel and the divider, and gives sure the dialog_bgbw_white
     * background.
     */
    public void setCanceGone() {
        line.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        sure.setBackground(mContext.getResources().getDrawable(R.drawable.dialog_bgbw_white));
    }

    /**
     * Both listeners start null, and the click handlers check for null before calling them.
     */
    private OnCancelClick cancelClick;
    private OnSureClick sureClick;
    public void setOnCancelClick(OnCancelClick listener){
    	this.cancelClick=listener;
    }
    public void setOnSureClick(OnSureClick listener){
    	this.sureClick=listener;
    }

    /**
     * The getters return the live views, so changes made through them show in the dialog.
     */
    public TextView getContentView() {
        return content;
    }

    public TextView getCancelView() {
        return cancel;
    }

    public TextView getSureView() {
        return sure;
    }



    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }
    public void setCanceledOnTouchOutside(boolean cancelable) {
        dialog.setCanceledOnTouchOutside(cancelable);
    }
    /**
     * Same as setCancelable(false) plus setCanceledOnTouchOutside(false). Back and outside taps no
     * longer close the dialog; only the buttons or dismiss() do.
     */
    public void setDialogCantDismiss(){
        
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }
    /**
     * Passed straight to the dialog's Window. type is a WindowManager.LayoutParams window-type
     * constant.
     */
    public void setType(int type){
        dialog.getWindow().setType(type);
    }
    

    public boolean isShowing(){
        return dialog.isShowing();
    }

    public void setTitle(String ti) {
        title.setText(ti);
        title.setVisibility(View.VISIBLE);

    }
    public void setTitleColor(int color) {
        title.setTextColor(color);

    }
    public void setContentColor(int color) {
        content.setTextColor(color);

    }

    public void setTitleTxStyle(boolean falg) {
        TextPaint tp = title.getPaint();
        tp.setFakeBoldText(falg);
    }

    public interface OnSureClick{
		public void sureClick();
	}
	public interface OnCancelClick{
		public void cancelClick();
	}
}
