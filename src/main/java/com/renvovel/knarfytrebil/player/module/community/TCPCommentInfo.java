/*
 * Comment row whose love and is_love have setters, so a like toggle can update the row in place;
 * is_mine stays read-only.
 */
package com.renvovel.knarfytrebil.player.module.community;

/**
 * A comment on a post. love is the like count as a String; is_love and is_mine are "1" or "0".
 */
public class TCPCommentInfo {

    private String comment_id;
    private String username;
    private String avatar;
    private String content;
    /**
     * The count and is_love change together on a toggle, for example "4" with "0" becomes "5" with
     * "1".
     */
    private String love;
    private String is_love;
    private String is_mine;

    public String getComment_id() {
        return comment_id;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getContent() {
        return content;
    }

    public String getLove() {
        return love;
    }

    public void setLove(String love) {
        this.love = love;
    }

    public String getIs_love() {
        return is_love;
    }

    public void setIs_love(String is_love) {
        this.is_love = is_love;
    }

    public String getIs_mine() {
        return is_mine;
    }
}
