/*
 * Drives CourseDetailActivity, an audio lesson screen, against the AppRun server. The helpers set
 * the active network type, open a lesson by id and send raw touch events. The first test works the
 * mobile-network confirmation, the cache-proxied data source, a seek by tapping the progress bar,
 * and pause and resume. Other tests check that on Wi-Fi playback starts without asking, that a
 * refused collect leaves the box as it was, that the collect state is broadcast once when the
 * screen closes, that a progress update queued past destroy is harmless, that a failed load can be
 * retried by a tap, and that an unknown lesson shows the server's message. The private player is
 * reached by reflection.
 */
package com.renvovel.knarfytrebil.player.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.NewCommonDialog;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** A lesson with audio: loading it, playing through the cache proxy, seeking, collecting and sharing. */
@RunWith(RobolectricTestRunner.class)
public class CourseDetailActivityTest {

    /**
     * Remote audio address seeded into lessons. The screen is expected to hand the player the form
     * returned by HttpUtil.resolve, not this address as it stands.
     */
    private static final String AUDIO = "https://media.example/lessons/calm.mp3";
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser("13800000007", "pw"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /**
     * Replaces the shadow ConnectivityManager's active network with a connected one of the given
     * type and subtype. For example, mobile with LTE makes the screen ask before the first play,
     * and Wi-Fi with subtype 0 plays at once.
     */
    private static void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The lesson id travels as a String extra, and "from" becomes the screen's top title.
     */
    private static ActivityController<CourseDetailActivity> open(String lessonId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class)
                .putExtra("lesson_id", lessonId).putExtra("from", "Psychology");
        return Robolectric.buildActivity(CourseDetailActivity.class, intent).setup();
    }

    private static String text(CourseDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds a single-pointer event at (x, 5) with the same down and event time and dispatches it
     * directly to the view. The event is recycled afterwards because obtain takes it from a shared
     * pool.
     */
    private static void touch(View v, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, 5, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void aLessonPlaysThroughTheCacheProxyAfterConfirmingOffWifiAndSeeks() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // Seeds a lesson titled "Calm" whose source text is "Mind school" and whose audio is
        // AUDIO. The returned id is what the screen is opened with.
        int lesson = run.server.seedLesson("Calm", "2", "Mind school", AUDIO, 0, false);
        ActivityController<CourseDetailActivity> c = open(String.valueOf(lesson));
        CourseDetailActivity a = c.get();
        // The title shows up only after the server's lesson reply, so every later check waits on
        // it first.
        assertTrue(AppRun.await(() -> "Calm".equals(text(a, R.id.course_detail_title))));
        assertEquals("Psychology", text(a, R.id.course_detail_top_title));
        assertEquals("内容来源:Mind school", text(a, R.id.content_from));

        // Off Wi-Fi nothing plays until the user confirms the first play.
        a.findViewById(R.id.play_switch).performClick();
        // The confirmation is a platform fragment, so the platform fragment manager's transactions
        // are run. The share sheet later lives in the support manager instead.
        a.getFragmentManager().executePendingTransactions();
        NewCommonDialog ask = (NewCommonDialog) a.getFragmentManager().findFragmentByTag("NewCommonDialog");
        assertNotNull(ask);
        ask.getView().findViewById(R.id.confirm).performClick();
        // "00:30" comes from the 30000 ms length set in setUp, formatted as minutes and seconds.
        // Seeing it means the player has prepared.
        assertTrue(AppRun.await(() -> "00:30".equals(text(a, R.id.audio_duration))));
        MediaPlayer media = screenPlayer(a);
        assertTrue(media.isPlaying());
        // Played through the proxy: the remote file through the server setting while it is cached.
        assertEquals(DataSource.toDataSource(HttpUtil.resolve(AUDIO)), shadowOf(media).getDataSource());

        // A tap on the progress bar seeks to the same share of the track.
        int width = a.getResources().getDisplayMetrics().widthPixels - a.dp2px(a, 22);
        View bar = a.findViewById(R.id.progress_view);
        touch(bar, MotionEvent.ACTION_DOWN, width / 2f);
        touch(bar, MotionEvent.ACTION_UP, width / 2f);
        assertEquals("00:15", text(a, R.id.audio_current_position));
        // Lets the seek posted by the touch reach the player before its position is read.
        ShadowLooper.idleMainLooper();
        // A range of one second is accepted because the shadow player's position can move on past
        // 15000 ms while it plays.
        assertTrue(media.getCurrentPosition() >= 15000 && media.getCurrentPosition() < 16000);

        // A tap on the switch pauses, another resumes.
        a.findViewById(R.id.play_switch).performClick();
        assertFalse(media.isPlaying());
        a.findViewById(R.id.play_switch).performClick();
        assertTrue(media.isPlaying());
        // Closing the screen walks through the normal lifecycle so the player is released before
        // the next test.
        c.pause().stop().destroy();
    }

    /**
     * Reads the private Player holder by reflection and returns its MediaPlayer. Call it again
     * after anything that may replace the player rather than keeping an older reference.
     */
    private static MediaPlayer screenPlayer(CourseDetailActivity a) throws Exception {
        java.lang.reflect.Field f = CourseDetailActivity.class.getDeclaredField("player");
        f.setAccessible(true);
        return ((CourseDetailActivity.Player) f.get(a)).mediaPlayer;
    }

    @Test
    public void onWifiItPlaysAtOnceAndCollectingIsReportedOnClose() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, 0);
        int lesson = run.server.seedLesson("Calm", "2", "", AUDIO, 0, false);
        // Collects every broadcast the screen sends with the collect-status action, so the test
        // can count them after the screen closes.
        List<Intent> told = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent);
            }
        }, new IntentFilter("com.renvovel.action.BROADCAST_ACTION_COUSE_COLLECT_STATUS"));
        ActivityController<CourseDetailActivity> c = open(String.valueOf(lesson));
        CourseDetailActivity a = c.get();
        assertTrue(AppRun.await(() -> "00:30".equals(text(a, R.id.audio_duration))));
        // The source text was seeded empty, so the source row is hidden as INVISIBLE.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.content_from_layout).getVisibility());

        CheckBox collect = a.findViewById(R.id.collect_check);
        assertFalse(collect.isChecked());
        // Refused (a stale sign-in): the box stays as it was.
        String token = FileUtils.getToken();
        FileUtils.setToken("stale");
        collect.performClick();
        // Waits until the screen's loading dialog has closed, which marks that the refused request
        // has been answered.
        assertTrue(AppRun.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertFalse(collect.isChecked());
        FileUtils.setToken(token);
        collect.performClick();
        // Both conditions are needed: the box turns checked only once the server accepts, and the
        // dialog closes when that answer is handled.
        assertTrue(AppRun.await(() -> collect.isChecked() && !ShadowDialog.getLatestDialog().isShowing()));

        a.findViewById(R.id.course_detail_share).performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("share"));

        c.pause().stop().destroy();
        // The collect broadcast is sent while the screen is destroyed, and this idle lets it be
        // delivered to the receiver.
        ShadowLooper.idleMainLooper();
        // Exactly one broadcast is expected, for the final state only, even though collect was
        // clicked twice.
        assertEquals(1, told.size());
        assertEquals(String.valueOf(lesson), told.get(0).getStringExtra("lesson_id"));
        assertTrue(told.get(0).getBooleanExtra("collectStatus", false));
    }

    @Test
    public void closingWithAProgressUpdateQueuedDoesNotCrash() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, 0);
        int lesson = run.server.seedLesson("Calm", "2", "", AUDIO, 0, false);
        ActivityController<CourseDetailActivity> c = open(String.valueOf(lesson));
        CourseDetailActivity a = c.get();
        assertTrue(AppRun.await(() -> "00:30".equals(text(a, R.id.audio_duration))));

        // A tick of the player's timer queues a progress update; the screen closes before it runs.
        java.lang.reflect.Field f = CourseDetailActivity.class.getDeclaredField("player");
        f.setAccessible(true);
        ((CourseDetailActivity.Player) f.get(a)).mTimerTask.run();
        c.pause().stop().destroy();
        // The queued update runs here, after destroy; the test passes only if nothing throws.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anAudioThatFailsToLoadStopsBufferingAndATapTriesAgain() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, 0);
        // Held in an array so the provider lambda can see later changes, since a captured local
        // must be effectively final.
        boolean[] reachable = {false};
        // While unreachable, the preparation delay is -1, so the shadow player does not finish
        // preparing on its own and the test raises the error itself below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, reachable[0] ? 0 : -1));
        int lesson = run.server.seedLesson("Calm", "2", "", AUDIO, 0, false);
        ActivityController<CourseDetailActivity> c = open(String.valueOf(lesson));
        CourseDetailActivity a = c.get();
        // The buffering indicator shows while the player is preparing.
        assertTrue(AppRun.await(() -> a.findViewById(R.id.play_switch_bg).getVisibility() == View.VISIBLE));

        // Unreachable, the audio's preparation ends in a network error.
        shadowOf(screenPlayer(a)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(View.GONE, a.findViewById(R.id.play_switch_bg).getVisibility());
        assertTrue(a.findViewById(R.id.play_switch).isClickable());

        reachable[0] = true;
        // With the source now reachable, a tap prepares the audio again and plays it. The player
        // is read afresh below.
        a.findViewById(R.id.play_switch).performClick();
        assertTrue(AppRun.await(() -> "00:30".equals(text(a, R.id.audio_duration))));
        assertTrue(screenPlayer(a).isPlaying());
        c.pause().stop().destroy();
    }

    @Test
    public void anUnknownLessonShowsTheServersMessage() throws Exception {
        // The server answers an unknown id with an error message, which the screen shows as a
        // toast.
        open("999999");
        assertTrue(AppRun.await(() -> "no such lesson".equals(ShadowToast.getTextOfLatestToast())));
    }
}
