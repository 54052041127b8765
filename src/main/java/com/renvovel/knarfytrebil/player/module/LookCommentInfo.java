/*
 * Holds one comment left on a counselor: the text, the commenter's nickname and avatar, and four
 * ratings named professional_attitude, effective, articulation and professional_level.
 */
package com.renvovel.knarfytrebil.player.module;

public class LookCommentInfo {

    /**
     * counselor_id links the comment to a counselor by id only; no ConsultantInfo is held here.
     */
    private String counselor_id;
    private String content;
    /**
     * The four ratings are strings, not numbers, so a caller must parse them before adding or
     * comparing. A rating that was never set reads null, not "0" as CallInfoInfo prices do.
     */
    private String professional_attitude;
    private String effective;
    private String nickname;
    private String articulation;
    private String professional_level;
    private String avatar;

    public String getArticulation() {
        return articulation;
    }

    public void setArticulation(String articulation) {
        this.articulation = articulation;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCounselor_id() {
        return counselor_id;
    }

    public void setCounselor_id(String counselor_id) {
        this.counselor_id = counselor_id;
    }

    public String getEffective() {
        return effective;
    }

    public void setEffective(String effective) {
        this.effective = effective;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getProfessional_attitude() {
        return professional_attitude;
    }

    public void setProfessional_attitude(String professional_attitude) {
        this.professional_attitude = professional_attitude;
    }

    public String getProfessional_level() {
        return professional_level;
    }

    public void setProfessional_level(String professional_level) {
        this.professional_level = professional_level;
    }
}
