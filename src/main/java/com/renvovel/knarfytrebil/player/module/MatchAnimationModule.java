package com.renvovel.knarfytrebil.player.module;

import java.io.Serializable;

/**
 * Marked Serializable, and so is its payload MatchAnimationInfo. Its payload starts null.
 */
public class MatchAnimationModule extends HttpCommonModule implements Serializable{

    private MatchAnimationInfo data;

    public MatchAnimationInfo getData() {
        return data;
    }

    public void setData(MatchAnimationInfo data) {
        this.data = data;
    }
}
