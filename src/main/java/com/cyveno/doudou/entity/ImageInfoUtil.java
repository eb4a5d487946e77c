/*
 * Server reply that adds a list of image entries to the common status fields.
 */
package com.cyveno.doudou.entity;

import com.cyveno.doudou.ui.index.Info.ImageInfo;

import java.io.Serializable;
import java.util.List;

public class ImageInfoUtil extends CommonReceive implements Serializable {

	/**公告信息结果集合:
	 */
	public List<ImageInfo> pic_list ;
	
}
