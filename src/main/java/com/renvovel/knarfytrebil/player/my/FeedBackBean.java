/*
 * A mutable feedback bubble: name, content and type are set after construction, while date is
 * fixed when the object is built and has no setter.
 */
package com.renvovel.knarfytrebil.player.my;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One bubble of the feedback chat: type 1 is the user's message, 2 the app's reply. date is the
 * time the bubble was made.
 */
public class FeedBackBean {

    private String name;
    private String content;
    /**
     * Stays 0, neither bubble kind, until setType is called.
     */
    private int type;
    /**
     * A fresh formatter per instance gives minute precision in 24-hour time, so bubbles made
     * within the same minute show the same text.
     */
    private String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }
}
