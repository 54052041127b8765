/*
 * Read-only holder of a counsellor profile nested in ClassDetailInfo; counselorId is a String,
 * while age, rank and recordtime are ints.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

import java.util.List;

/**
 * The counsellor who gives a class. sex 1 is male, isFollow 1 means followed, recordtime is in
 * seconds.
 */
public class CounselorInfo {

    private String counselorId;
    private String nickname;
    private String avatar;
    /**
     * Only 1 has a meaning here (male); any other code falls to the other case.
     */
    private int sex;
    private int age;
    private String intro;
    /**
     * No default is set, so the list stays null when absent and must be checked before iterating.
     */
    private List<String> advantages;
    private String channel;
    private int isFollow;
    private int rank;
    /**
     * Seconds held in an int; multiply by 1000L, not 1000, when a millisecond value is needed, so
     * the product does not overflow int.
     */
    private int recordtime;

    public String getCounselorId() {
        return counselorId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getSex() {
        return sex;
    }

    public int getAge() {
        return age;
    }

    public String getIntro() {
        return intro;
    }

    public List<String> getAdvantages() {
        return advantages;
    }

    public String getChannel() {
        return channel;
    }

    public int getIsFollow() {
        return isFollow;
    }

    public int getRank() {
        return rank;
    }

    public int getRecordtime() {
        return recordtime;
    }
}
