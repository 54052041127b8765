/*
 * Carries a list of url strings and six string fields, and moves them through Android Parcels.
 * writeToParcel writes url, then str, sex, animationId, type, say and lkry. The Parcel
 * constructor, reached through CREATOR, reads them back in that same order. toString prints every
 * field, with the list shown through its own toString.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class FlashWork implements Parcelable {

    private List<String> url;
    private String str;
    private String sex;
    private String animationId;
    private String type;
    private String say;
    private String lkry;

    @Override
    public String toString() {
        return "FlashWork{" +
                "url=" + url +
                ", str='" + str + '\'' +
                ", sex='" + sex + '\'' +
                ", animationId='" + animationId + '\'' +
                ", type='" + type + '\'' +
                ", say='" + say + '\'' +
                ", lkry='" + lkry + '\'' +
                '}';
    }

    public List<String> getUrl() {
        return url;
    }

    public void setUrl(List<String> url) {
        this.url = url;
    }

    public String getStr() {
        return str;
    }

    public void setStr(String str) {
        this.str = str;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAnimationId() {
        return animationId;
    }

    public void setAnimationId(String animationId) {
        this.animationId = animationId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLkry() {
        return lkry;
    }

    public void setLkry(String lkry) {
        this.lkry = lkry;
    }

    public String getSay() {
        return say;
    }

    public void setSay(String say) {
        this.say = say;
    }


    /**
     * Android looks up this static CREATOR field to rebuild FlashWork objects. createFromParcel
     * hands off to the Parcel constructor, and newArray returns an array of the given size filled
     * with nulls.
     */
    public static final Parcelable.Creator<FlashWork> CREATOR = new Parcelable.Creator<FlashWork>() {
        @Override
        public FlashWork[] newArray(int size) {
            return new FlashWork[size];
        }

        @Override
        public FlashWork createFromParcel(Parcel in) {
            return new FlashWork(in);
        }


    };

    /**
     * The no-argument constructor leaves every field null, so the setters must fill it.
     */
    public FlashWork() {
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field in one
     * method and not the other shifts every later value, so say would land in type, and so on.
     */
    public FlashWork(Parcel in) {
        url = in.readArrayList(ClassLoader.getSystemClassLoader());
        str = in.readString();
        sex = in.readString();
        animationId = in.readString();
        type = in.readString();
        say = in.readString();
        lkry = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // url goes first; a null list is written as a null marker, and readArrayList gives it back
        // as null.
        out.writeList(url);
        out.writeString(str);
        out.writeString(sex);
        out.writeString(animationId);
        out.writeString(type);
        out.writeString(say);
        out.writeString(lkry);
    }
}
