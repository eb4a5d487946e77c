/*
 * Holds a list of address-book contacts as UserPhone entries.
 */
package com.hyphenate.easeui.widget;

import java.util.List;

/**
 * 获取联系人信息的数据类
 */
public class PhoneUtil {
    public List<UserPhone> addressbook_list;
}
