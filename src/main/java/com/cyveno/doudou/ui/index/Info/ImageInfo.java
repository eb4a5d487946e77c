/*
 * Picture reference used by goods and profile grids; the image adapters treat an empty pic_id as a
 * local drawable whose resource id sits in pic_url.
 */
package com.cyveno.doudou.ui.index.Info;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;

public class ImageInfo implements Serializable{

    /**
     * xUtils db annotation marking this as the table key when records are stored locally.
     */
    @Id
    public int id;
    public String type;//类型
    public String foreign_key;//外键
    public String pic_id="";//图片id
    public String pic_url="";//地址
    public String pic_link_url="";//图片链接地址
    public String pic_name="";//图片名称
    
    
    public ImageInfo() {
	}
    /**
     * Builds a picture from just its id and URL; type, foreign_key and the rest stay unset.
     */
    public ImageInfo(String pic_id,String pic_url) {
		this.pic_id = pic_id;
		this.pic_url = pic_url;
	}
    
    @Override
	public String toString() {
		return "ImageInfo [id=" + id + ",type="
				+ type + ", foreign_key=" + foreign_key + ", pic_id=" + pic_id
				+ ", pic_url=" + pic_url + "]";
	}
    
}
