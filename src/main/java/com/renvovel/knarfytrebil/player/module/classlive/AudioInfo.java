/*
 * content comes from the reply, while second has a setter so the screen can store the duration it
 * parses from the "?x=" suffix; second stays 0 until then.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

/**
 * One audio clip of a class. content is the url, ending in "?x=<seconds>"; second is worked out
 * from it on screen.
 */
public class AudioInfo {

    private String content;
    private float second;

    public String getContent() {
        return content;
    }

    public float getSecond() {
        return second;
    }

    public void setSecond(float second) {
        this.second = second;
    }
}
