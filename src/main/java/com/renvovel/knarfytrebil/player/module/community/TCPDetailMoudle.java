/*
 * Adds one data field of type TCPDetailInfo to the shared HttpCommonModule base; data is null
 * until it is set.
 */
package com.renvovel.knarfytrebil.player.module.community;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class TCPDetailMoudle extends HttpCommonModule {
    private TCPDetailInfo data;

    public TCPDetailInfo getData() {
        return data;
    }

    public void setData(TCPDetailInfo data) {
        this.data = data;
    }

}
