/*
 * Keeps one process-wide MediaPlayer tied to one LiveMessage at a time. playAudio tears down any
 * earlier player, prepares a new one asynchronously, and once it is prepared seeks to the
 * message's saved position and starts a main-thread task that copies the position into the message
 * every 200 ms. Completion, error and failed setup each clear playingMessage and the player and
 * then tell the listener; release clears them without telling it. Callbacks from a player that has
 * since been replaced are ignored.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.renvovel.knarfytrebil.player.module.classlive.LiveMessage;

import java.io.IOException;

/**
 * Plays one class-chat audio message at a time through MediaPlayer. While playing, the message's
 * current position (ms) is updated and the listener is told about progress (false) and the end of
 * playback (true).
 */
public class AudioPlayManager {

    /**
     * How often the playing position is reported, in ms.
     */
    private static final long PROGRESS_INTERVAL = 200;

    private static AudioPlayManager instance;

    /**
     * Bound to the main looper, so the progress task and the listener calls it makes run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private LiveMessage playingMessage;
    private OnNotifyItemChanged onNotifyItemChanged;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The task stops rescheduling itself once the player is gone, paused or finished; the
            // prepared callback posts it again.
            if (mediaPlayer != null && playingMessage != null && mediaPlayer.isPlaying()) {
                playingMessage.setCurrentPosition(mediaPlayer.getCurrentPosition());
                notifyChanged(false);
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    private AudioPlayManager() {
    }

    public static synchronized AudioPlayManager getInstance() {
        if (instance == null) {
            instance = new AudioPlayManager();
        }
        return instance;
    }

    /**
     * Receives progress (false) and completion (true) of the message being played.
     */
    public interface OnNotifyItemChanged {
        void onNotifyItemChanged(boolean isAudioCompletion);
    }

    /**
     * Set after playAudio, so the listener belongs to the row that started this playback.
     */
    public void setOnNotifyItemChanged(OnNotifyItemChanged onNotifyItemChanged) {
        this.onNotifyItemChanged = onNotifyItemChanged;
    }

    /**
     * Starts liveMessage's audio (its content is the file URL) from its current position. A
     * different message that was playing is stopped first and its row refreshed.
     */
    public void playAudio(final LiveMessage liveMessage) {
        // Calling again with the same message skips this block and restarts that message from its
        // saved position with a new player.
        if (playingMessage != null && playingMessage != liveMessage) {
            playingMessage.setAudioPlaying(false);
            // The previous row's listener is still set here, so it refreshes that row.
            notifyChanged(false);
        }
        // This must come before the new player is made: stopPlayer releases the old one and clears
        // the mediaPlayer field.
        stopPlayer();
        playingMessage = liveMessage;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(mp -> {
            // A player replaced by a later playAudio may still fire callbacks; comparing it with
            // the field drops them.
            if (mp != mediaPlayer) {
                return;
            }
            int start = liveMessage.getCurrentPosition();
            // Only a position inside the track is sought; 0, or a value at or past the end, starts
            // from the beginning.
            if (start > 0 && start < mp.getDuration()) {
                mp.seekTo(start);
            }
            mp.start();
            // Removing any pending run first keeps a single progress loop going.
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (mp != mediaPlayer) {
                return;
            }
            liveMessage.setAudioPlaying(false);
            // Resetting to 0 makes the next playAudio of this message start at the top.
            liveMessage.setCurrentPosition(0);
            stopPlayer();
            playingMessage = null;
            notifyChanged(true);
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            if (mp == mediaPlayer) {
                liveMessage.setAudioPlaying(false);
                stopPlayer();
                playingMessage = null;
                notifyChanged(false);
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            mediaPlayer.setDataSource(liveMessage.getContent());
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            liveMessage.setAudioPlaying(false);
            stopPlayer();
            playingMessage = null;
            notifyChanged(false);
        }
    }

    /**
     * Stops and frees the player. The message that was playing keeps its position.
     */
    public void release() {
        if (playingMessage != null) {
            playingMessage.setAudioPlaying(false);
            playingMessage = null;
        }
        stopPlayer();
    }

    private void stopPlayer() {
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            // The field is cleared before stop and release, so any late callback from this player
            // fails the mp == mediaPlayer check.
            mediaPlayer = null;
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
                // not started yet
            }
            player.release();
        }
    }

    private void notifyChanged(boolean isAudioCompletion) {
        if (onNotifyItemChanged != null) {
            onNotifyItemChanged.onNotifyItemChanged(isAudioCompletion);
        }
    }
}
