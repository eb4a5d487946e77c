/*
 * Response type that adds the address-book entries to the shared CommonReceive fields.
 */
package com.cyveno.doudou.ui.mine.set.info;

import com.cyveno.doudou.entity.CommonReceive;

import java.util.List;

public class PhoneUtil extends CommonReceive {
	public List<UserPhone> addressbook_list;

}
