/*
 * Chat message model for a class. Server fields describe the message and the message it replies
 * to, while device fields track layout size, audio playback and send state. Setters exist for the
 * fields the screen changes; userId, nickname, avatar and replyNickname are read-only.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

/**
 * A message of the class chat. contentType 1 text, 2 image, 3 audio; a replyId other than 0 makes
 * it a reply to replyContent. createAt is in seconds; status 0 sent, 2 sending, 3 failed. sender,
 * showTime, width, height, audioSeconds, audioPlaying, currentPosition and fileLocalPath are worked
 * out or set on the device.
 */
public class LiveMessage {

    private int courseId;
    /**
     * courseLiveId is a long while courseId is an int; keep these types when copying ids between
     * messages.
     */
    private long courseLiveId;
    private long userId;
    private String nickname;
    private String avatar;
    private int contentType;
    private String content;
    /**
     * 0 means not a reply; any other value links this message to the one summarised by
     * replyNickname, replyContent and replyContentType.
     */
    private long replyId;
    private String replyNickname;
    private String replyContent;
    private int replyContentType;
    private long createAt;
    /**
     * The default 0 already means sent, so a message built on the device must be set to 2 before
     * it goes out, or it shows as sent.
     */
    private int status;
    /**
     * Defaults to false; set it to true for the user's own messages.
     */
    private boolean sender;
    /**
     * Defaults to false, so each message hides its time until it is set.
     */
    private boolean showTime;
    /**
     * width and height stay 0 until set, so 0 means no size is known yet.
     */
    private int width;
    private int height;
    /**
     * A float, so partial seconds survive, for example 3.5 for a three and a half second clip.
     */
    private float audioSeconds;
    /**
     * audioPlaying and currentPosition keep the playback state on the message itself, so the state
     * outlives any one row view.
     */
    private boolean audioPlaying;
    private int currentPosition;
    /**
     * Path of a copy of the file on the device; null until set.
     */
    private String fileLocalPath;

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public long getCourseLiveId() {
        return courseLiveId;
    }

    public void setCourseLiveId(long courseLiveId) {
        this.courseLiveId = courseLiveId;
    }

    public long getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getReplyId() {
        return replyId;
    }

    public void setReplyId(long replyId) {
        this.replyId = replyId;
    }

    public String getReplyNickname() {
        return replyNickname;
    }

    public String getReplyContent() {
        return replyContent;
    }

    public void setReplyContent(String replyContent) {
        this.replyContent = replyContent;
    }

    public int getReplyContentType() {
        return replyContentType;
    }

    public void setReplyContentType(int replyContentType) {
        this.replyContentType = replyContentType;
    }

    public long getCreateAt() {
        return createAt;
    }

    /**
     * Seconds, like server messages, so a message built on the device sorts correctly against
     * them.
     */
    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isSender() {
        return sender;
    }

    public void setSender(boolean sender) {
        this.sender = sender;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getAudioSeconds() {
        return audioSeconds;
    }

    public void setAudioSeconds(float audioSeconds) {
        this.audioSeconds = audioSeconds;
    }

    public boolean isAudioPlaying() {
        return audioPlaying;
    }

    public void setAudioPlaying(boolean audioPlaying) {
        this.audioPlaying = audioPlaying;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }
}
