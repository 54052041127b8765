/*
 * Groups three parts of one index: a NewConsultationList, a VersionInfo and a list of banner
 * strings.
 */
package com.renvovel.knarfytrebil.player.module;

import java.util.List;

public class NewConsultationIndex {

    private NewConsultationList list;
    private VersionInfo version;
    /**
     * None of the three fields is initialized, so each getter returns null until its setter runs.
     */
    private List<String> banner;

    public NewConsultationList getList() {
        return list;
    }

    public void setList(NewConsultationList list) {
        this.list = list;
    }

    public VersionInfo getVersion() {
        return version;
    }

    public void setVersion(VersionInfo version) {
        this.version = version;
    }

    public List<String> getBanner() {
        return banner;
    }

    public void setBanner(List<String> banner) {
        this.banner = banner;
    }
}
