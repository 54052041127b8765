/*
 * Mutable holder for the placement of one radar dot; x and y are float margins and length is an
 * int size.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * Position (left and top margin in px) and size of one dot on the match radar, used to keep new
 * dots from overlapping.
 */
public class ViewInfo {

    private float x;
    private float y;
    /**
     * A single size value, so the dot spans length in both directions from its x and y margins.
     */
    private int length;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
