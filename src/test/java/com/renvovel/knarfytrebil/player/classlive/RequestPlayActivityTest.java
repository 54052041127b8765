/*
 * Opens the recorded-class player screen under different intent extras and checks how it sets
 * itself up and reacts to player events. Each test builds a new activity through open and drives
 * it through setup, so the layout and the listener fields exist before anything is asserted.
 * Player events are delivered by calling the screen's own listener objects, fetched by field name.
 * The assertions therefore cover only what those listeners do to the views and to the activity's
 * finishing state.
 */
package com.renvovel.knarfytrebil.player.classlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.renvovel.knarfytrebil.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The recorded-class player. The Pili player is a stand-in that plays nothing, so its events
 * (errors, end, video size) are handed to the screen's own listeners here.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestPlayActivityTest {

    /**
     * isAudio is a string flag: the tests pass "0" for video and "1" for audio. The avatar extra
     * is empty in every case, so nothing here depends on an avatar image loading.
     */
    private static RequestPlayActivity open(String isAudio) {
        return Robolectric.buildActivity(RequestPlayActivity.class, new Intent()
                .putExtra("select_video_url", "https://video.example/replay.mp4")
                .putExtra("anchor_name", "Lin").putExtra("avatar", "").putExtra("is_audio", isAudio)).setup().get();
    }

    @Test
    public void videoKeepsTheScreenOnAndAudioShowsTheStillFrame() {
        RequestPlayActivity video = open("0");
        assertEquals("Lin", ((TextView) video.findViewById(R.id.anchor_name)).getText().toString());
        // The window flags are read as a bit mask, so only the keep-screen-on bit is tested and
        // other flags do not matter.
        assertTrue((video.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.VISIBLE, video.findViewById(R.id.CoverView).getVisibility());
        assertEquals(View.INVISIBLE, video.findViewById(R.id.video_first_frame).getVisibility());

        // Audio mode reverses the video case: the keep-screen-on bit is clear, the still frame is
        // shown and the cover view is hidden.
        RequestPlayActivity audio = open("1");
        assertEquals(0, audio.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(View.VISIBLE, audio.findViewById(R.id.video_first_frame).getVisibility());
        assertEquals(View.INVISIBLE, audio.findViewById(R.id.CoverView).getVisibility());
    }

    @Test
    public void aLostStreamOffersAReconnectAndOtherErrorsOrTheEndClose() throws Exception {
        RequestPlayActivity play = open("0");
        // The listener is fetched through the helper in ClassDetailActivityTest by the name
        // mOnErrorListener, so renaming that field breaks this test.
        PLOnErrorListener errors = ClassDetailActivityTest.field(play, "mOnErrorListener");
        View reconnect = play.findViewById(R.id.ll_reconnect);

        // -2 (open failed) and -4 (seek failed) show the reconnect button; -3 (io) waits.
        assertFalse(errors.onError(-3));
        // A false return with the reconnect view still hidden shows that -3 is neither final nor a
        // reconnect case.
        assertTrue(reconnect.getVisibility() != View.VISIBLE);
        assertFalse(errors.onError(-2));
        assertEquals(View.VISIBLE, reconnect.getVisibility());
        // A tap on reconnect hides the button and shows the loading view while the activity stays
        // open.
        reconnect.performClick();
        assertEquals(View.GONE, reconnect.getVisibility());
        assertEquals(View.VISIBLE, play.findViewById(R.id.LoadingView).getVisibility());
        // A further failure after a retry brings the button back, so reconnecting can be tried
        // more than once.
        assertFalse(errors.onError(-4));
        assertEquals(View.VISIBLE, reconnect.getVisibility());
        assertFalse(play.isFinishing());

        // Any code outside the reconnect and wait cases, here -1, returns true and finishes the
        // activity.
        assertTrue(errors.onError(-1));
        assertTrue(play.isFinishing());

        // A new activity is built because the first one is already finishing.
        RequestPlayActivity ended = open("0");
        ((PLOnCompletionListener) ClassDetailActivityTest.field(ended, "mOnCompletionListener")).onCompletion();
        assertTrue(ended.isFinishing());
    }

    @Test
    public void aTallVideoIsFittedToThePortraitScreen() throws Exception {
        RequestPlayActivity play = open("0");
        PLVideoTextureView view = play.findViewById(R.id.VideoView);
        PLOnVideoSizeChangedListener size = ClassDetailActivityTest.field(play, "mOnVideoSizeChangedListener");
        // A 720 by 1280 frame (taller than wide) must set display aspect ratio 2 on the VideoView,
        // and a 1280 by 720 frame must set 1, so the listener has to compare width with height.
        size.onVideoSizeChanged(720, 1280);
        assertEquals(2, view.getDisplayAspectRatio());
        size.onVideoSizeChanged(1280, 720);
        assertEquals(1, view.getDisplayAspectRatio());
    }
}
