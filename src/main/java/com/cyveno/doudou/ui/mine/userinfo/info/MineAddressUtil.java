/*
 * Adds a client_addr_list of MineAddress records to what CommonReceive holds.
 */
package com.cyveno.doudou.ui.mine.userinfo.info;

import com.cyveno.doudou.entity.CommonReceive;

import java.util.List;

public class MineAddressUtil extends CommonReceive {


    public List<MineAddress> client_addr_list;

}
