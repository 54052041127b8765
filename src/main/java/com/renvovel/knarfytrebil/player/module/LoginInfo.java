/*
 * Holds the result of a login: token, role and entrance flags, unread, a forcesetpw flag, binding,
 * GPS and location values, an org flag, source and channel, plus three chat ids. The first group
 * has getters and setters, while the three chat ids at the end have getters only.
 */
package com.renvovel.knarfytrebil.player.module;

public class LoginInfo {

    private String role_choose;
    private String is_entrance;
    /**
     * token is returned exactly as stored; nothing here checks or trims it.
     */
    private String token;
    private String unread;
    private String forcesetpw;
    /**
     * binding, needGPS, location and is_org are ints and read 0 when never set, while the string
     * flags read null.
     */
    private int binding;
    private int needGPS;
    private int location;
    private int is_org;

    // 来源
    private String source;
    private String channel;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getUnread() {
        return unread;
    }

    public void setUnread(String unread) {
        this.unread = unread;
    }

    public String getRole_choose() {
        return role_choose;
    }

    public void setRole_choose(String role_choose) {
        this.role_choose = role_choose;
    }

    public String getIs_entrance() {
        return is_entrance;
    }

    public void setIs_entrance(String is_entrance) {
        this.is_entrance = is_entrance;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getBinding() {
        return binding;
    }

    public void setBinding(int binding) {
        this.binding = binding;
    }

    public int getNeedGPS() {
        return needGPS;
    }

    public void setNeedGPS(int needGPS) {
        this.needGPS = needGPS;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public String getForcesetpw() {
        return forcesetpw;
    }

    public void setForcesetpw(String forcesetpw) {
        this.forcesetpw = forcesetpw;
    }

    public int getIs_org() {
        return is_org;
    }

    public void setIs_org(int is_org) {
        this.is_org = is_org;
    }

    // Chat ids the older login screens hand on (sns_id, local_id, unreadSnsId).
    private String sns_id;
    private String local_id;
    private String unreadSnsId;

    /**
     * With no setters in this class, sns_id, local_id and unreadSnsId can only be filled by code
     * that writes the private fields directly, such as reflection; otherwise each of these getters
     * returns null.
     */
    public String getSns_id() {
        return sns_id;
    }

    public String getLocal_id() {
        return local_id;
    }

    public String getUnreadSnsId() {
        return unreadSnsId;
    }
}
