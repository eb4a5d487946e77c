/*
 * School-list payload: a row_count string and its School entries.
 */
package com.cyveno.doudou.ui.index.Info;

import java.util.List;

/**
 * 学校
 * 
 */
public class SchoolUtil {
	
	public String row_count;
	public List<School> school_list;
	
}
