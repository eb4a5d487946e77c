/*
 * One report-reason option with an id and a name, plus a UI-side checked flag that starts false.
 */
package com.cyveno.doudou.entity;

import java.io.Serializable;

public class ReportInfo  implements Serializable {

	/**举报类型ID
	 */
	public String report_id;
	
	
	/**举报类型名称
	 */
	public String report_name;
	
	
	/**是否选中:true-选中 false-不选中
	 */
	public boolean ischecked=false;
}
