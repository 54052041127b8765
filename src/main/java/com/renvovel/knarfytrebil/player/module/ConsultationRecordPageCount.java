/*
 * Holds one page of consultation records together with the page count, a check value and a mobile
 * number.
 */
package com.renvovel.knarfytrebil.player.module;

import java.util.ArrayList;
import java.util.List;

public class ConsultationRecordPageCount {

    /**
     * Starts as an empty list, so getList returns non-null until setList is given null; pageCount
     * and check read 0 when unset.
     */
    private List<ConsultationRecordInfo> list = new ArrayList<>();
    private int pageCount;
    private int check;
    private String mobile;

    public List<ConsultationRecordInfo> getList() {
        return list;
    }

    public void setList(List<ConsultationRecordInfo> list) {
        this.list = list;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getCheck() {
        return check;
    }

    public void setCheck(int check) {
        this.check = check;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
