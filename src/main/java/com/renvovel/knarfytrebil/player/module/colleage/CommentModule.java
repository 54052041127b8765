/*
 * Wraps one CommentInfo as HttpCommonModule data, which stays null until set.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class CommentModule extends HttpCommonModule {


    private CommentInfo data;

    public CommentInfo getData() {
        return data;
    }

    public void setData(CommentInfo data) {
        this.data = data;
    }
}
