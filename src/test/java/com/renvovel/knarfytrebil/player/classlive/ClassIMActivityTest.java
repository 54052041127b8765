/*
 * Runs ClassIMActivity, the class room, against the AppRun server through a real MessageService
 * socket. setUp seeds one live class (status 1) with 18 texts m1..m18, creates the service, makes
 * bindService for it return the service's binder, and waits until its socket exists. Live mode is
 * checked for loading the newest page, per-row delegates, playing one audio at a time, pulling
 * down older pages, sending, muting, ending, and reporting collect state on close. Playback loads
 * oldest first and pages forward on pull-up. Messages are read from the private arrayList, and
 * rows are laid out by hand so every one exists as a child.
 */
package com.renvovel.knarfytrebil.player.classlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.module.classlive.LiveMessage;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.websocket.MessageService;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.ClassSeeds;

/** The class room: live (newest page first, older pages on pull-down, sending) and playback. */
@RunWith(RobolectricTestRunner.class)
public class ClassIMActivityTest {

    /**
     * The signed-in user's phone; the sending test finds the sent message on the server under it.
     */
    private static final String PHONE = "13800000031";
    private AppRun run;
    /**
     * Controller of the service created in setUp; tearDown destroys it before closing the server.
     */
    private ServiceController<MessageService> messages;
    private int course;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser(PHONE, "pw"));
        int lin = run.server.seedCounselor("Lin", "Listens", 2, true);
        course = run.server.seedClass(run.server.seedClassTag("Growth"), lin, "Sleep well", "", 1, null);
        // Eighteen texts exceed one page of 15. The live room therefore opens at m4, and playback
        // leaves m16 onward for its next page; tests that seed more shift these numbers.
        for (int i = 1; i <= 18; i++) run.server.seedClassMessage(course, 1, "m" + i);

        // The room binds the message service, which keeps the socket to the server.
        Application app = RuntimeEnvironment.getApplication();
        // Only create() is run. The next line registers the service's binder as the answer to
        // bindService for this intent, so the room receives this same instance.
        messages = Robolectric.buildService(MessageService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MessageService.class),
                new ComponentName(app, MessageService.class), messages.get().onBind(null));
        // setUp waits for the service's private _webSocket field to be set before any test opens a
        // room.
        Field socket = MessageService.class.getDeclaredField("_webSocket");
        socket.setAccessible(true);
        assertTrue(ClassLiveTabTest.await(() -> {
            try {
                return socket.get(messages.get()) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
    }

    @After
    public void tearDown() throws Exception {
        messages.destroy();
        run.close();
    }

    /**
     * collectStatus 0 is passed in; isPlayBack picks playback (true) or live (false).
     */
    private ClassIMActivity open(boolean playback) {
        return Robolectric.buildActivity(ClassIMActivity.class, new Intent().putExtra("courseId", course)
                .putExtra("title", "Sleep well").putExtra("collectStatus", 0).putExtra("isPlayBack", playback)).setup().get();
    }

    /** The room's message list, laid out in full. */
    private static RecyclerView rows(ClassIMActivity room) {
        // Measuring and laying out at 1080 by 40000 px leaves room for every row, so child i is
        // list position i.
        RecyclerView rv = room.findViewById(R.id.recyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 40000);
        return rv;
    }

    /** The room's messages, top to bottom. */
    private static List<String> contents(ClassIMActivity room) {
        List<LiveMessage> list;
        try {
            // The activity's backing list of messages, read reflectively; its order is the display
            // order.
            list = ClassDetailActivityTest.field(room, "arrayList");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        List<String> out = new ArrayList<>();
        for (LiveMessage m : list) out.add(m.getContent());
        return out;
    }

    @Test
    public void theLiveRoomShowsTheNewestPageAndPrependsOlderOnPullDown() throws Exception {
        String audio = System.getProperty("player.server") + "/files/talk.mp3?x=62";
        // An image, a talk audio and, below, an audio reply make 21 messages in all.
        run.server.seedClassMessage(course, 2, System.getProperty("player.server") + "/files/board.png");
        run.server.seedClassMessage(course, 3, audio);
        String answer = System.getProperty("player.server") + "/files/answer.mp3?x=30";
        // The reply quotes m1, found on the server by its content, and carries the answer audio.
        ClassSeeds.seedReply(run.server, course, 3, answer, ClassSeeds.messageId(run.server, course, "m1"));

        ClassIMActivity room = open(false);
        // With 21 messages the newest 15 are m7..m18 (indices 0 to 11), the image, the talk and
        // the answer (index 14).
        assertTrue(ClassLiveTabTest.await(() -> contents(room).size() == 15));
        List<String> page = contents(room);
        assertEquals("m7", page.get(0));
        assertEquals("m18", page.get(11));
        assertEquals(answer, page.get(14));

        // Each kind of row is drawn by its delegate: the audio answer quotes the question.
        RecyclerView rv = rows(room);
        assertEquals(15, rv.getChildCount());
        assertTrue(((TextView) rv.getChildAt(14).findViewById(R.id.content_reply)).getText().toString().contains("m1"));
        assertEquals("m7", ((TextView) rv.getChildAt(0).findViewById(R.id.content_text)).getText().toString());

        // Audio plays one message at a time: the answer's play stops the talk.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(62000, 0));
        List<LiveMessage> list = ClassDetailActivityTest.field(room, "arrayList");
        // Row 13 is the talk audio; the click marks its LiveMessage as playing.
        rv.getChildAt(13).findViewById(R.id.id_audio_btn).performClick();
        assertTrue(list.get(13).isAudioPlaying());
        // AudioPlayManager's single instance holds the private mediaPlayer that every row uses;
        // its source shows which clip was handed over.
        MediaPlayer player = ClassDetailActivityTest.field(AudioPlayManager.getInstance(), "mediaPlayer");
        assertEquals(DataSource.toDataSource(audio), shadowOf(player).getDataSource());
        assertTrue(ClassLiveTabTest.await(player::isPlaying));
        // Playing the answer must clear the playing mark on the talk, so only one message plays.
        rows(room).getChildAt(14).findViewById(R.id.id_audio_btn).performClick();
        assertFalse(list.get(13).isAudioPlaying());
        assertTrue(list.get(14).isAudioPlaying());
        // A second click on the playing answer stops it, leaving nothing playing.
        rows(room).getChildAt(14).findViewById(R.id.id_audio_btn).performClick();
        assertFalse(list.get(14).isAudioPlaying());

        // Pull-down brings the older messages in front; at the start, pull-down is switched off.
        SmartRefreshLayout refresh = room.findViewById(R.id.swipe_refresh);
        // The pull-down fetches the six older texts m1..m6 and puts them in front: m1 at 0 and m7
        // at 6, 21 rows in all.
        refresh.autoRefresh();
        assertTrue(ClassLiveTabTest.await(() -> contents(room).size() == 21));
        assertEquals("m1", contents(room).get(0));
        assertEquals("m7", contents(room).get(6));
        // With the whole history loaded, pull-down is off, and autoRefresh returns false because
        // no refresh starts.
        assertFalse(refresh.autoRefresh());
    }

    @Test
    public void sentTextReachesTheClassAndTheCounsellorsNewMessagesArrive() throws Exception {
        ClassIMActivity room = open(false);
        // With 18 texts, the first page is m4..m18.
        assertTrue(ClassLiveTabTest.await(() -> contents(room).size() == 15));
        EditText input = room.findViewById(R.id.input_edit);

        // Blank input is not sent.
        input.setText("   ");
        // Whitespace-only input is dropped locally, and the list stays at 15.
        room.findViewById(R.id.btn_send).performClick();
        assertEquals(15, contents(room).size());

        input.setText("  Thank you  ");
        room.findViewById(R.id.btn_send).performClick();
        // The text is trimmed, appended at once at index 15 and the input cleared; the server's
        // copy is awaited afterwards.
        assertEquals("Thank you", contents(room).get(15));
        assertEquals("", input.getText().toString());
        // ClassSeeds.hasMessage looks the text up in the server's store under this course and
        // PHONE.
        assertTrue(ClassLiveTabTest.await(() -> ClassSeeds.hasMessage(run.server, course, PHONE, "Thank you")));

        // A message added on the server reaches the open room as its last row without any refresh.
        run.server.seedClassMessage(course, 1, "Good night");
        assertTrue(ClassLiveTabTest.await(() -> contents(room).contains("Good night")));
        assertEquals("Good night", contents(room).get(contents(room).size() - 1));
    }

    @Test
    public void muteAndEndConcernThisClassOnlyAndLeavingReportsTheCollectState() throws Exception {
        // The controller is kept so the test can end the screen later and catch the report sent on
        // closing.
        ActivityController<ClassIMActivity> screen = Robolectric.buildActivity(ClassIMActivity.class, new Intent()
                .putExtra("courseId", course).putExtra("title", "Sleep well").putExtra("collectStatus", 0)).setup();
        ClassIMActivity room = screen.get();
        assertTrue(ClassLiveTabTest.await(() -> contents(room).size() == 15));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(room);
        View muted = room.findViewById(R.id.forbiddenButton);

        // A broadcast for another course (course + 1) must leave the mute view hidden.
        broadcasts.sendBroadcast(new Intent("BROADCAST_ACTION_FORBIDDEN").putExtra("courseId", course + 1).putExtra("forbidden", true));
        // LocalBroadcastManager delivers through the main looper, so it is idled before each
        // check.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, muted.getVisibility());
        broadcasts.sendBroadcast(new Intent("BROADCAST_ACTION_FORBIDDEN").putExtra("courseId", course).putExtra("forbidden", true));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, muted.getVisibility());
        broadcasts.sendBroadcast(new Intent("BROADCAST_ACTION_FORBIDDEN").putExtra("courseId", course).putExtra("forbidden", false));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, muted.getVisibility());

        // Ending the class shows the toast and hides rl_bottom, so nothing more can be sent.
        broadcasts.sendBroadcast(new Intent("BROADCAST_ACTION_OVER").putExtra("courseId", course));
        ShadowLooper.idleMainLooper();
        assertEquals("此课程已结束", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, room.findViewById(R.id.rl_bottom).getVisibility());

        // Collected here, the room tells the lists so as it closes.
        CheckBox collect = room.findViewById(R.id.collect_check);
        collect.performClick();
        assertTrue(ClassLiveTabTest.await(() -> {
            try {
                return (Integer) ClassDetailActivityTest.field(room, "collectStatus") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        assertTrue(collect.isChecked());
        // A one-element array lets the anonymous receiver store the intent it gets.
        Intent[] reported = {null};
        // Registered only now, so it catches just the report sent while the screen closes.
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reported[0] = intent;
            }
        }, new IntentFilter("com.renvovel.action.CLASSIM_COLLECT_STATUS"));
        // Closing the screen sends the report; idling delivers it, carrying the course and
        // collectStatus 1.
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(course, reported[0].getIntExtra("courseId", 0));
        assertEquals(1, reported[0].getIntExtra("collectStatus", 0));
    }

    @Test
    public void playbackShowsTheOldestFirstAndPagesOnPullUpWithoutAnInputBar() throws Exception {
        // Two more texts make 20, so playback's second page holds exactly m16..m20.
        for (int i = 19; i <= 20; i++) run.server.seedClassMessage(course, 1, "m" + i);
        ClassIMActivity room = open(true);
        // Playback hides ll_bottom at once, before any message has loaded.
        assertEquals(View.GONE, room.findViewById(R.id.ll_bottom).getVisibility());
        assertTrue(ClassLiveTabTest.await(() -> contents(room).size() == 15));
        assertEquals("m1", contents(room).get(0));
        assertEquals("m15", contents(room).get(14));

        SmartRefreshLayout refresh = room.findViewById(R.id.swipe_refresh);
        // Calls SmartRefreshLayout's private loadMoreListener directly in place of a pull-up
        // gesture, so no touch events are needed.
        Field f = SmartRefreshLayout.class.getDeclaredField("loadMoreListener");
        f.setAccessible(true);
        ((OnLoadMoreListener) f.get(refresh)).onLoadMore(refresh);
        assertTrue(ClassLiveTabTest.await(() -> contents(room).size() == 20));
        assertEquals("m20", contents(room).get(19));
    }
}
