/*
 * Update-check reply: the common status fields plus the download address, release notes, version
 * and a forced-update flag, all strings.
 */
package com.cyveno.doudou.entity;

import java.io.Serializable;

public class Update extends CommonReceive implements Serializable {

	/**             apk下载地址
	 */
	public String apk_url;
	
	
	/**升级信息
	 */
	public String update_content;
	
	
	/**升级版本号
	 */
	public String version;
	
	
	/**是否强制更新
	 */
	public String isforced_updating;
	
	
}
