package com.renvovel.knarfytrebil.player.module.my;

import com.renvovel.knarfytrebil.player.module.newapi.BaseModel;

/**
 * Extends newapi BaseModel, not HttpCommonModule; data is null until set. code and msg are read by
 * the older tabbed footprint fragments from the client API's history reply (code 0 is success).
 */
public class FootModule extends BaseModel {
    private int code;
    private String msg;
    private MyFootInfoList data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public MyFootInfoList getData() {
        return data;
    }

    public void setData(MyFootInfoList data) {
        this.data = data;
    }
}
