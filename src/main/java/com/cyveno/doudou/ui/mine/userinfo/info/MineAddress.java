/*
 * Serializable record of one delivery address, with every field kept as a string.
 */
package com.cyveno.doudou.ui.mine.userinfo.info;

import java.io.Serializable;

/**
 * 用户收货地址
 */

public class MineAddress implements Serializable{

    public String addrId;
    public String schoolId;
    public String deliveryName;
    public String deliveryPhone;
    public String deliveryAddr;
    public String deliveryRemark;
    /**
     * "1" marks the default address.
     */
    public String isDefault;

}
