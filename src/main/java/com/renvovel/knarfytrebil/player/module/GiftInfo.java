/*
 * Gift model used in two ways, from the gift list or rebuilt through the setters.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * A gift of the live room: from the gift list (tip_id, title, img without extension) or rebuilt
 * from a chat message with the sender's name and avatar.
 */
public class GiftInfo {

    /**
     * Has no setter, so it is null on a gift rebuilt from a chat message.
     */
    private String tip_id;
    private String title;
    /**
     * Holds only the image name without an extension, so whoever loads the image must add one.
     */
    private String img;
    /**
     * The sender's name and avatar are filled only when the gift is rebuilt from a chat message.
     * Gifts from the list leave them null.
     */
    private String user_name;
    private String user_avatar;

    public String getTip_id() {
        return tip_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_avatar() {
        return user_avatar;
    }

    public void setUser_avatar(String user_avatar) {
        this.user_avatar = user_avatar;
    }
}
