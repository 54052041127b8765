/*
 * Mutable pair of counters describing one download's progress.
 */
package com.renvovel.knarfytrebil.player.http.download;

/**
 * Progress of one download: bytes read so far and the body's total length (-1 when unknown).
 */
public class ProgressInfo {
    /**
     * Package-private, so classes in this download package can update it directly as well as
     * through the setter.
     */
    long mCurrentLength;
    /**
     * Stays -1 until setContentLength is called.
     */
    long mContentLength = -1;

    public long getCurrentLength() {
        return mCurrentLength;
    }

    public void setCurrentLength(long currentLength) {
        mCurrentLength = currentLength;
    }

    public long getContentLength() {
        return mContentLength;
    }

    public void setContentLength(long contentLength) {
        mContentLength = contentLength;
    }
}
