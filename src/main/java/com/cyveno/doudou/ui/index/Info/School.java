/*
 * School entry with id, name, nFree and coordinates kept as strings.
 */
package com.cyveno.doudou.ui.index.Info;

/**
 * 学校
 * 
 */
public class School {
	
	public String schoolId;
	public String schoolName;
	public String nFree;
	public String latitude;//纬度
	public String longitude;//经度
	
	
	
	
}
