/*
 * Wraps the record list, whose entries are AccountRecordBean from the player.my package; list
 * starts empty, so a fresh instance never returns null.
 */
package com.renvovel.knarfytrebil.player.module.my;

import com.renvovel.knarfytrebil.player.my.AccountRecordBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Records of the account history page, grouped by month on screen.
 */
public class AccountRecordPageCount {

    private List<AccountRecordBean> list = new ArrayList<>();

    public List<AccountRecordBean> getList() {
        return list;
    }
}
