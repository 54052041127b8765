/*
 * Adds one AccountRecordPageCount data field to the shared HttpCommonModule base; data is null
 * until it is set.
 */
package com.renvovel.knarfytrebil.player.module.my;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class AccountRecordModule  extends HttpCommonModule {
    private AccountRecordPageCount data;

    public AccountRecordPageCount getData() {
        return data;
    }

    public void setData(AccountRecordPageCount data) {
        this.data = data;
    }
}
