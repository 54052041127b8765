// Stand-in for the Pili (PLDroidPlayer) video player's AVOptions (player settings, not rebuilt):
// the stand-in player plays nothing, so the settings are not kept.
package com.pili.pldroid.player;

public class AVOptions {
    public static final String KEY_PREPARE_TIMEOUT = "timeout";
    public static final String KEY_GET_AV_FRAME_TIMEOUT = "get-av-frame-timeout";
    public static final String KEY_LIVE_STREAMING = "live-streaming";
    public static final String KEY_DELAY_OPTIMIZATION = "delay-optimization";
    public static final String KEY_MEDIACODEC = "mediacodec";
    public static final String KEY_START_ON_PREPARED = "start-on-prepared";

    public void setInteger(String key, int value) {
    }

    public void setString(String key, String value) {
    }
}
