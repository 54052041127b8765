/*
 * Read-only holder of a post detail reply shared by topic, choice and PK posts; option and result
 * are parallel lists, where result.get(i) counts the votes for option.get(i).
 */
package com.renvovel.knarfytrebil.player.module.community;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail of a topic, choice or PK post. The is_* flags are "1" or "0"; option holds the choices and
 * result the vote count of each.
 */
public class TCPDetailInfo {

    private String title;
    private String username;
    private String avatar;
    private String image;
    private String is_collect;
    private String is_love;
    private String is_mine;
    /**
     * A "1" or "0" String like the other is_* flags, so compare it as text.
     */
    private String is_do;
    /**
     * Both lists start empty, so a fresh instance returns empty lists rather than null.
     */
    private List<String> option = new ArrayList<>();
    /**
     * Integer entries, so unboxing a null entry would throw; shares need the total, for example
     * votes 3 and 1 give 75 and 25 percent.
     */
    private List<Integer> result = new ArrayList<>();
    private String share_title;
    private String share_image;
    private String share_url;

    public String getTitle() {
        return title;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getImage() {
        return image;
    }

    public String getIs_collect() {
        return is_collect;
    }

    public String getIs_love() {
        return is_love;
    }

    public String getIs_mine() {
        return is_mine;
    }

    public String getIs_do() {
        return is_do;
    }

    public List<String> getOption() {
        return option;
    }

    public List<Integer> getResult() {
        return result;
    }

    public String getShare_title() {
        return share_title;
    }

    public String getShare_image() {
        return share_image;
    }

    public String getShare_url() {
        return share_url;
    }
}
