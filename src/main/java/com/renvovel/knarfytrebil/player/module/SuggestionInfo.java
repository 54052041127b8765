/*
 * Moves a counsellor's advice between screens through an Android Parcel. writeToParcel flattens
 * the four fields, and the Parcel constructor, reached through CREATOR, rebuilds them in the same
 * order.
 */
package com.renvovel.knarfytrebil.player.module;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Counsellor's advice on a call: the text (null while pending), the problem types, the level
 * codes "1" to "3" and the time in seconds as a String. Handed to the advice screen as a
 * Parcelable extra.
 */
public class SuggestionInfo implements Parcelable {

    private String content;
    private List<String> type;
    private List<String> level;
    private String time;

    /**
     * The Android runtime looks this static field up by name to rebuild the object from a Parcel;
     * renaming or removing it breaks reading the extra.
     */
    public static final Parcelable.Creator<SuggestionInfo> CREATOR = new Parcelable.Creator<SuggestionInfo>() {
        @Override
        public SuggestionInfo createFromParcel(Parcel in) {
            return new SuggestionInfo(in);
        }

        @Override
        public SuggestionInfo[] newArray(int size) {
            return new SuggestionInfo[size];
        }
    };

    /**
     * Leaves every field null until it is filled.
     */
    public SuggestionInfo() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected SuggestionInfo(Parcel in) {
        content = in.readString();
        // createStringArrayList gives null back for a list written as null by writeStringList, so
        // a missing list survives the trip as null.
        type = in.createStringArrayList();
        level = in.createStringArrayList();
        time = in.readString();
    }

    public String getContent() {
        return content;
    }

    public List<String> getType() {
        return type;
    }

    public List<String> getLevel() {
        return level;
    }

    public String getTime() {
        return time;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in the Parcel constructor exactly; type and
        // level are both string lists, so swapping them would exchange the two lists without any
        // error.
        out.writeString(content);
        out.writeStringList(type);
        out.writeStringList(level);
        out.writeString(time);
    }
}
