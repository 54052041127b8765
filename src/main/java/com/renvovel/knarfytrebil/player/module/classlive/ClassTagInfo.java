/*
 * Tab model with a filled constructor for tabs built on the device, such as an all tab with id 0,
 * and an empty constructor that leaves the id at 0 and the name null.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

/**
 * A tab of the class list: tag id (0 for all) and title.
 */
public class ClassTagInfo {

    private int tagId;
    private String tagName;

    public ClassTagInfo() {
    }

    public ClassTagInfo(int tagId, String tagName) {
        this.tagId = tagId;
        this.tagName = tagName;
    }

    public int getTagId() {
        return tagId;
    }

    public String getTagName() {
        return tagName;
    }
}
