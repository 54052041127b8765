/*
 * Unlike the other data wrappers here, it does not extend HttpCommonModule. It declares its own
 * code and msg strings beside a list of UploadImageInfo, and all three start null. toString prints
 * the three fields, the list through its own toString.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import java.util.List;

public class UploadImageModule {

    private List<UploadImageInfo> data;
    private String code;
    private String msg;

    public List<UploadImageInfo> getData() {
        return data;
    }

    public void setData(List<UploadImageInfo> data) {
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "UploadImageModule{" +
                "data=" + data +
                ", code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                '}';
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

}
