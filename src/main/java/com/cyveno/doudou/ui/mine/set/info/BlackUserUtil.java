/*
 * Response type that adds the blocked-user list to the shared CommonReceive fields.
 */
package com.cyveno.doudou.ui.mine.set.info;

import com.cyveno.doudou.entity.CommonReceive;

import java.util.List;

public class BlackUserUtil extends CommonReceive {
	public List<BlackUser> blacklist_list;
}
