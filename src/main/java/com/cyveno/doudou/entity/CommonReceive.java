/*
 * Base shape of server replies: a success flag, error text and its cause, and the server time, all
 * kept as strings.
 */
package com.cyveno.doudou.entity;

import java.io.Serializable;

public class CommonReceive  implements Serializable {

	/**成功标识
	 */
	public String success;
	
	
	/**错误信息
	 */
	public String msg;
	
	
	/**错误原因
	 */
	public String msg_casuseby;
	
	
	/**系统时间
	 */
	public String systime;
	
	
}
