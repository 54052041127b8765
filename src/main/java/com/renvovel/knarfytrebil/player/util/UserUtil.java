/*
 * Keeps the signed-in user's profile, credentials and home-page tips in static fields that mirror
 * values persisted through FileUtils shared storage. Each getter reads storage only while its
 * field still holds the unset marker (null, 0 or -1). Each setter writes both storage and the
 * field, so later getters return the new value without a read. The login flag alone lives only in
 * memory.
 */
package com.renvovel.knarfytrebil.player.util;

import java.util.Arrays;
import java.util.List;

/**
 *
 * 功能描述：用户工具类
 */
public class UserUtil {
    private static String userNickName = null;

    private static String userHeadImg = null;

    /**
     * 0 doubles as the unset marker, so a stored reputation of 0 is read from storage again on
     * every getter call; id and userId behave the same way.
     */
    private static int userReputation = 0;

    /**
     * -1 marks gender as unset instead of 0, so a stored 0 is cached after its first read.
     */
    private static int userGender = -1;

    private static int id = 0;

    private static int userId = 0;

    private static String apiKey = null;

    private static String userName = null;

    private static String token = null;

    private static List<String> home_page_tips = null;

    /**
     * It has no storage key, so it reads false in each new process until setLogin(true) is called.
     */
    private static boolean login = false;

    public static boolean isLogin() {
        return login;
    }

    public static void setLogin(boolean login) {
        UserUtil.login = login;
    }

    public static List<String> getHome_page_tips() {
        if (home_page_tips == null) {
            String tip = FileUtils.getShareString("tip");
            // With no stored string there is nothing to cache, so the field stays null and the
            // next call tries storage again.
            if (tip == null) {
                return null;
            }
            // A stored "a-b" splits to [a, b], while an empty stored string gives a one-element
            // list holding "". Arrays.asList returns a fixed-size list, so callers cannot add or
            // remove items.
            String[] arr = tip.split("-");
            home_page_tips = Arrays.asList(arr);
        }
        return home_page_tips;
    }

    public static void setHome_page_tips(List<String> home_page_tips) {
        // The caller's own list is cached, so later edits to it show in getHome_page_tips but not
        // in storage. The list must be non-null for the loop below.
        UserUtil.home_page_tips = home_page_tips;

        StringBuffer sb = new StringBuffer();
        for (String s : home_page_tips) {
            sb.append("-").append(s);
        }
        // This turns "-a-b" into "a-b". An empty list stores "" and skips the delete, which would
        // throw on an empty buffer.
        if (home_page_tips.size() > 0)
            sb.deleteCharAt(0);
        FileUtils.setShareString("tip", sb.toString());

    }

    public static int getId() {
        if (id == 0) {
            id = FileUtils.getShareInt("userUId");
        }
        return id;
    }

    public static void setId(int id) {
        FileUtils.setShareInt("userUId", id);

        UserUtil.id = id;

    }

    public static int getUserId() {
        if (userId == 0) {
            userId = FileUtils.getShareInt("userId");
        }
        return userId;
    }

    public static void setUserId(int userId) {
        FileUtils.setShareInt("userId", userId);

        UserUtil.userId = userId;

    }

    public static String getUserNickName() {
        if (userNickName == null) {
            userNickName = FileUtils.getShareString("userNickName");
        }
        return userNickName;
    }

    public static void setUserNickName(String userNickName) {
        FileUtils.setShareString("userNickName", userNickName);

        UserUtil.userNickName = userNickName;

    }

    public static String getUserHeadImg() {
        if (userHeadImg == null) {
            userHeadImg = FileUtils.getShareString("userHeadImg");
        }
        return userHeadImg;
    }

    public static void setUserHeadImg(String userHeadImg) {

        UserUtil.userHeadImg = userHeadImg;
        FileUtils.setShareString("userHeadImg", userHeadImg);


    }

    public static int getUserReputation() {
        if (userReputation == 0) {
            userReputation = FileUtils.getShareInt("userReputation");
        }
        return userReputation;
    }

    public static void setUserReputation(int userReputation) {
        FileUtils.setShareInt("userReputation", userReputation);

        UserUtil.userReputation = userReputation;

    }

    public static int getUserGender() {
        if (userGender == -1) {
            userGender = FileUtils.getShareInt("userGender");
        }
        return userGender;
    }

    public static void setUserGender(int userGender) {
        FileUtils.setShareInt("userGender", userGender);

        UserUtil.userGender = userGender;

    }

    public static String getApiKey() {
        if (apiKey == null) {
            apiKey = FileUtils.getShareString("apiKey");
        }
        return apiKey;
    }

    public static void setApiKey(String apiKey) {
        FileUtils.setShareString("apiKey", apiKey);

        UserUtil.apiKey = apiKey;

    }

    public static String getUserName() {
        if (userName == null) {
            userName = FileUtils.getShareString("userName");
        }
        return userName;
    }

    public static void setUserName(String userName) {
        FileUtils.setShareString("userName", userName);

        UserUtil.userName = userName;

    }

    public static String getToken() {
        if (token == null) {
            token = FileUtils.getShareString("token");
        }
        return token;
    }

    public static void setToken(String token) {
        FileUtils.setShareString("token", token);

        UserUtil.token = token;

    }

}
