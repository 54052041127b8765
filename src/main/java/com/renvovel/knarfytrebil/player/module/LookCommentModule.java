/*
 * Wraps one LookCommentInfo as data on top of HttpCommonModule; it is null until setData runs.
 */
package com.renvovel.knarfytrebil.player.module;

public class LookCommentModule extends HttpCommonModule {

    private LookCommentInfo data;

    public LookCommentInfo getData() {
        return data;
    }

    public void setData(LookCommentInfo data) {
        this.data = data;
    }
}
