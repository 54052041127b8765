/*
 * Plays a single video or audio stream whose address, presenter name, avatar and audio flag arrive
 * as intent extras, using a PLVideoTextureView with a buffering animation, a cover view and a
 * MediaController. onCreate configures the player options, wires the completion, error and size
 * listeners, sets the path and starts playback at once. Player errors either reveal a reconnect
 * view, whose click sets the same path again and restarts, or show a toast and close the screen.
 * Completion also closes the screen. When is_audio is "1" playback keeps running through onPause;
 * otherwise it is paused there and restarted in onResume. Size and configuration callbacks both
 * feed screenMatch, which picks the display aspect ratio from the video's shape and the screen
 * orientation.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.ShareBaseActivity;
import com.renvovel.knarfytrebil.player.util.CacheUtil;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;
import com.pili.pldroid.player.widget.PLVideoTextureView;

public class RequestPlayActivity extends ShareBaseActivity {

    private String mVideoPath = null;
    private MediaController mMediaController;
    private PLVideoTextureView mVideoView;
    private ImageView mLoadingView;
    private Toast mToast = null;
    private String is_audio;
    private View ll_reconnect;
    private int videoWidth;
    private int videoHeight;
    /**
     * Set only when onPause actually paused the video. onResume therefore restarts only playback
     * it stopped itself, and issues no extra start in audio mode or on the first resume after
     * onCreate.
     */
    private boolean mPausedInOnPause = false;

    private PLOnErrorListener mOnErrorListener = new PLOnErrorListener() {
        @Override
        public boolean onError(int errorCode) {
            Log.e(TAG, "Error happened, errorCode = " + errorCode);
            // Codes -2 and -4 keep the screen open behind the reconnect view, and -4 also stops
            // playback first. Code -3 is ignored. Any other code shows a toast and finishes, and
            // it is the only branch that returns true.
            switch (errorCode) {
                case -2:
                    ll_reconnect.setVisibility(View.VISIBLE);
                    return false;
                case -3:
                    return false;
                case -4:
                    mVideoView.stopPlayback();
                    // 重连按钮
                    ll_reconnect.setVisibility(View.VISIBLE);
                    return false;
                default:
                    showToastTips("未知播放器错误!");
                    finish();
                    return true;
            }
        }
    };

    private PLOnCompletionListener mOnCompletionListener = new PLOnCompletionListener() {
        @Override
        public void onCompletion() {
            finish();
        }
    };

    private PLOnVideoSizeChangedListener mOnVideoSizeChangedListener = new PLOnVideoSizeChangedListener() {
        public void onVideoSizeChanged(int width, int height) {
            // Cached so that later orientation changes can run screenMatch again; until this first
            // fires, both values stay 0 and screenMatch does nothing.
            videoWidth = width;
            videoHeight = height;
            screenMatch(getResources().getConfiguration());
        }
    };

    private void setOptions(int codec) {
        AVOptions options = new AVOptions();
        // Applied in onCreate before setVideoPath and start, so the timeout, codec choice and
        // cache directory govern the first open and every reconnect.
        options.setInteger("timeout", 10 * 1000);


        options.setInteger("mediacodec", codec);
        options.setString("cache-dir", CacheUtil.getVideoCacheDir().getAbsolutePath());
        mVideoView.setAVOptions(options);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_play);

        ll_reconnect = findViewById(R.id.ll_reconnect);
        mVideoView = (PLVideoTextureView) findViewById(R.id.VideoView);
        mLoadingView = (ImageView) findViewById(R.id.LoadingView);
        // The loading image doubles as the player's buffering indicator. It is shown and its frame
        // animation started right away, so it is visible before the first buffering event.
        mVideoView.setBufferingIndicator(mLoadingView);
        mLoadingView.setVisibility(View.VISIBLE);
        ((AnimationDrawable) mLoadingView.getDrawable()).start();
        View mCoverView = findViewById(R.id.CoverView);
        mVideoView.setCoverView(mCoverView);

        Intent intent = getIntent();
        String videoSelected = intent.getStringExtra("select_video_url");
        mVideoPath = videoSelected;

        TextView textView = (TextView) findViewById(R.id.anchor_name);

        String realName = getIntent().getStringExtra("anchor_name");

        textView.setText(realName);

        // "1" selects audio mode; any other value, including a missing extra, is treated as video.
        is_audio = getIntent().getStringExtra("is_audio");

        // 播放器头像
        ImageLoaderUtil.getInstance().loadCircleImage(getIntent().getStringExtra("avatar"), (ImageView) findViewById(R.id.head_image_view), R.mipmap.head_portrait);
        // 1 -> hw codec enable, 0 -> disable

        int codec = 0;
        setOptions(codec);
        mMediaController = new MediaController(this, false);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setOnCompletionListener(mOnCompletionListener);
        mVideoView.setOnErrorListener(mOnErrorListener);
        mVideoView.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
        // The listeners are attached before the path is set, so callbacks raised while the stream
        // opens reach them.
        mVideoView.setVideoPath(mVideoPath);

        // 如果是视频播放，播放时保持常亮
        if (!"1".equals(is_audio))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mVideoView.start();
        // Audio mode shows the first-frame image and hides the cover; video mode does the reverse.
        if ("1".equals(is_audio)) {
            // 音频播放
            findViewById(R.id.video_first_frame).setVisibility(View.VISIBLE);
            findViewById(R.id.CoverView).setVisibility(View.INVISIBLE);
        } else {
            // 视频播放
            findViewById(R.id.video_first_frame).setVisibility(View.INVISIBLE);
            findViewById(R.id.CoverView).setVisibility(View.VISIBLE);
        }

        // 重连按钮点击
        ll_reconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden before reconnecting so that a repeated failure can show it again through
                // the error listener.
                ll_reconnect.setVisibility(View.GONE);
                reconnect();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // 如果是音频模式播放，就不暂停
        if (!"1".equals(is_audio)) {
            mVideoView.pause();
            mPausedInOnPause = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mPausedInOnPause) {
            mPausedInOnPause = false;
            mVideoView.start();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is stopped on destroy in both modes, so audio keeps playing only while the
        // activity exists.
        mVideoView.stopPlayback();
    }

    private void showToastTips(final String tips) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancelling the previous toast stops rapid messages from queuing, and
                // runOnUiThread lets callers post from any thread.
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(RequestPlayActivity.this, tips, Toast.LENGTH_SHORT);

                mToast.show();
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs when the activity receives the configuration change directly instead of being
        // recreated, so the aspect mode follows rotation.
        screenMatch(newConfig);
    }


    private void screenMatch(Configuration newConfig) {
        // Picks mode 2 when the video's shape matches the screen (a taller video in portrait, a
        // wider one in landscape) and mode 1 otherwise. For example, 720x1280 in portrait gives 2,
        // 1280x720 in portrait gives 1, and a square video gives 1 either way. The view is updated
        // only when the mode differs from its current one.
        if (videoWidth != 0 && videoHeight != 0) {
            int screenOrientation = 0;
            int aspectRatio = mVideoView.getDisplayAspectRatio();
            // Value 1 is the portrait orientation constant; every other value takes the landscape
            // branch.
            if (newConfig.orientation == 1) {
                if (videoHeight > videoWidth) {
                    screenOrientation = 2;
                    if (aspectRatio != screenOrientation) {
                        mVideoView.setDisplayAspectRatio(screenOrientation);
                    }
                } else {
                    screenOrientation = 1;
                    if (aspectRatio != screenOrientation) {
                        mVideoView.setDisplayAspectRatio(screenOrientation);
                    }
                }
            } else {
                if (videoHeight < videoWidth) {
                    screenOrientation = 2;
                    if (aspectRatio != screenOrientation) {
                        mVideoView.setDisplayAspectRatio(screenOrientation);

                    }
                } else {
                    screenOrientation = 1;
                    if (aspectRatio != screenOrientation) {
                        mVideoView.setDisplayAspectRatio(screenOrientation);
                    }

                }
            }
        }
    }


    private void reconnect() {
        // Reuses the stored path and the existing options and listeners, and shows the loading
        // view again until the buffering indicator takes over.
        mLoadingView.setVisibility(View.VISIBLE);
        mVideoView.setVideoPath(mVideoPath);
        mVideoView.start();
    }
}
