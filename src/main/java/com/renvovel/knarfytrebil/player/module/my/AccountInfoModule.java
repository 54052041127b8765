/*
 * Adds one AccountInfo data field to the shared HttpCommonModule base; data is null until it is
 * set.
 */
package com.renvovel.knarfytrebil.player.module.my;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class AccountInfoModule  extends HttpCommonModule {
    private AccountInfo data;

    public AccountInfo getData() {
        return data;
    }

    public void setData(AccountInfo data) {
        this.data = data;
    }
}
