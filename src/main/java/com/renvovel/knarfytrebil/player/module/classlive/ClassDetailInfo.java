/*
 * Read-only holder for a class detail reply, nesting the clip list as AudioInfo items and the
 * counsellor giving the class as CounselorInfo.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

import java.util.List;

/**
 * Detail of one class. status 0 not started, 1 live, 2 over; liveTime is in seconds; isCollect is
 * odd when collected.
 */
public class ClassDetailInfo {

    private String title;
    private String description;
    private String img;
    private int status;
    /**
     * Seconds, not milliseconds: multiply by 1000 before passing it to APIs that take
     * milliseconds.
     */
    private long liveTime;
    private int viewNum;
    /**
     * Tested by oddness rather than by equality to 1, so 1 and 3 both read as collected, and 0 and
     * 2 as not collected.
     */
    private int isCollect;
    private List<AudioInfo> audioList;
    private CounselorInfo counselorInfo;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImg() {
        return img;
    }

    public int getStatus() {
        return status;
    }

    public long getLiveTime() {
        return liveTime;
    }

    public int getViewNum() {
        return viewNum;
    }

    public int getIsCollect() {
        return isCollect;
    }

    public List<AudioInfo> getAudioList() {
        return audioList;
    }

    public CounselorInfo getCounselorInfo() {
        return counselorInfo;
    }
}
