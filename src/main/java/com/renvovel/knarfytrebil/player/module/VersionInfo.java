/*
 * Read-only holder of the version reply.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * Latest app version from site/version: the apk url (filename), its code and name, the release note
 * and forceupdate (1 means the update is required).
 */
public class VersionInfo {

    private String filename;
    /**
     * versioncode is an int, so it can be compared numerically, for example 12 > 11, while
     * versionname is only display text and is not compared.
     */
    private int versioncode;
    private String versionname;
    private String message;
    private int forceupdate;

    public String getFilename() {
        return filename;
    }

    public int getVersioncode() {
        return versioncode;
    }

    public String getVersionname() {
        return versionname;
    }

    public String getMessage() {
        return message;
    }

    public int getForceupdate() {
        return forceupdate;
    }
}
