/*
 * Plain serializable record of one item-condition grade: its id, name and remark.
 */
package com.cyveno.doudou.entity;

import java.io.Serializable;

public class NewoldDegree  implements Serializable{

	/**新旧程度ID
	 */
	public String degree_id;
	
	
	/**新旧程度名称
	 */
	public String degree_name;
	
	
	/**新旧程度备注
	 */
	public String degree_remark;
}
