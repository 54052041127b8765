/*
 * Read-only holder of a course article reply, with the media split out into the nested static
 * Content.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

/**
 * Detail of a course article: title, source, share data, is_collect ("1" collected) and its media.
 */
public class CourseDetailInfo {

    private String title;
    private String source;
    /**
     * A String, so test it with "1".equals(is_collect); a null flag then reads as not collected
     * instead of throwing.
     */
    private String is_collect;
    private String share_title;
    private String share_image;
    private String share_url;
    private Content content;

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }

    public String getIs_collect() {
        return is_collect;
    }

    public String getShare_title() {
        return share_title;
    }

    public String getShare_image() {
        return share_image;
    }

    public String getShare_url() {
        return share_url;
    }

    /**
     * No default is set, so this is null when the reply has no media.
     */
    public Content getContent() {
        return content;
    }

    /**
     * The course media: audio or video url and its cover image.
     */
    public static class Content {
        /**
         * Content is a static nested class, so it needs no enclosing CourseDetailInfo and can be
         * created on its own.
         */
        private String video;
        private String img;

        public String getVideo() {
            return video;
        }

        public String getImg() {
            return img;
        }
    }
}
