/*
 * Groups a className, a DiscussModulePageCount named discuss, and a list of OtherLessonInfo named
 * lesson. It serves as the data of OtherClassModule. Every field starts null, and the accessors
 * store and return references with no checks or copies.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import java.util.List;

public class OtherClassInfo {

    private String className;
    private DiscussModulePageCount discuss;
    private List<OtherLessonInfo> lesson;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public DiscussModulePageCount getDiscuss() {
        return discuss;
    }

    public void setDiscuss(DiscussModulePageCount discuss) {
        this.discuss = discuss;
    }

    public List<OtherLessonInfo> getLesson() {
        return lesson;
    }

    public void setLesson(List<OtherLessonInfo> lesson) {
        this.lesson = lesson;
    }


}
