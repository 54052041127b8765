// Stand-in for the Pili video player's PLMediaPlayer (live stream player, not rebuilt): no stream
// is opened, so it never gets prepared and calls none of its listeners.
package com.pili.pldroid.player;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class PLMediaPlayer {
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int ERROR_CODE_INVALID_URI = -2;
    public static final int ERROR_CODE_IO_ERROR = -5;
    public static final int ERROR_CODE_STREAM_DISCONNECTED = -11;
    public static final int ERROR_CODE_CONNECTION_TIMEOUT = -110;
    public static final int ERROR_CODE_CONNECTION_REFUSED = -111;
    public static final int ERROR_CODE_PREPARE_TIMEOUT = -2001;
    public static final int ERROR_CODE_READ_FRAME_TIMEOUT = -2002;
    public static final int ERROR_CODE_EMPTY_PLAYLIST = -541478725;
    public static final int ERROR_CODE_UNAUTHORIZED = -825242872;
    public static final int ERROR_CODE_404_NOT_FOUND = -875574520;

    public interface OnPreparedListener {
        void onPrepared(PLMediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(PLMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    public interface OnInfoListener {
        boolean onInfo(PLMediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(PLMediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(PLMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(PLMediaPlayer mp, int errorCode);
    }

    public PLMediaPlayer(Context context, AVOptions options) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }

    public void setOnInfoListener(OnInfoListener listener) {
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
    }

    public void setWakeMode(Context context, int mode) {
    }

    /**
     * This never throws here, while the real player may throw IOException for a bad source.
     */
    public void setDataSource(String path) throws IOException {
    }

    public void setDisplay(SurfaceHolder holder) {
    }

    public void prepareAsync() {
    }

    public void start() {
    }

    public void stop() {
    }

    public void release() {
    }

    /**
     * Always 0 here because no stream is decoded; the real player reports the video's size.
     */
    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }
}
