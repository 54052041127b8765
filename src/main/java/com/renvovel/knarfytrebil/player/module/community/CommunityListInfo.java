/*
 * Read-only post row except for love, which has a setter so a like can update the count in place.
 */
package com.renvovel.knarfytrebil.player.module.community;

import java.util.List;

/**
 * A post of the community lists. type "1" is a PK with two options; love is the like count as a
 * String.
 */
public class CommunityListInfo {

    private String comm_id;
    private String type;
    private String title;
    private String image;
    /**
     * The count is text, so to add a like, parse it, add one, and write it back with setLove, for
     * example "12" becomes "13".
     */
    private String love;
    /**
     * Holds the two choices of a PK post; it has no default, so it may be null for other post
     * types.
     */
    private List<String> option;

    public String getComm_id() {
        return comm_id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getLove() {
        return love;
    }

    public void setLove(String love) {
        this.love = love;
    }

    public List<String> getOption() {
        return option;
    }
}
