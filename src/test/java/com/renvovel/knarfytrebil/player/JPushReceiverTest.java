/*
 * Calls JPushReceiver.onReceive directly with hand-built JPush intents and checks the effects
 * through Robolectric shadows: broadcasts sent, notifications removed, activities started, and
 * what ends up in DBManager and FileUtils. Each test gets a fresh AppRun whose server is seeded
 * with users, counselors and messages, and shared state is reset first so the test sees only its
 * own pushes. arrive models a delivered notification, open models a tap on it, and pulled waits
 * for the first broadcast of the asynchronous pull.
 */
package com.renvovel.knarfytrebil.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.renvovel.knarfytrebil.player.my.MyMsgActivity;
import com.renvovel.knarfytrebil.player.util.Constant;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.websocket.DBManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.jpush.android.api.JPushInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The older push receiver, handed the broadcasts the JPush SDK sends (the SDK is a stand-in that
 * never delivers): a chat push pulls the new messages into the chat store, other codes mark or
 * announce, and opening the notification shows the screen the last push names.
 */
@RunWith(RobolectricTestRunner.class)
public class JPushReceiverTest {

    private static final String PHONE = "13800000031";

    private final Application app = RuntimeEnvironment.getApplication();
    private final JPushReceiver receiver = new JPushReceiver();
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // Constant.CODE is static and outlives a single test, so it is reset here.
        Constant.CODE = null;
        // Cleared so that these lists hold only what this test causes.
        shadowOf(app).clearBroadcastIntents();
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server and waits out the pull's requests before the next test starts.
        run.close();
    }

    /**
     * Builds the intent a received notification arrives as. A null extras leaves EXTRA_EXTRA out
     * entirely, which is the missing-extras case.
     */
    private void arrive(String extras, int notificationId) {
        Intent push = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        if (extras != null) push.putExtra(JPushInterface.EXTRA_EXTRA, extras);
        push.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, notificationId);
        receiver.onReceive(app, push);
    }

    private void open() {
        // The opened intent carries no extras, so what opens depends only on the pushes that came
        // before it.
        receiver.onReceive(app, new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED));
    }

    /** The actions broadcast since the last call; IS_CHAT_REFRESH with its snsIdList. */
    private List<String> broadcasts() {
        // Each entry is the action, followed by the snsIdList in List.toString form when one is
        // present, as in "...IS_CHAT_REFRESH [12]". The list is cleared after reading, so each
        // call sees only new broadcasts.
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            ArrayList<String> ids = i.getStringArrayListExtra("snsIdList");
            out.add(i.getAction() + (ids == null ? "" : " " + ids));
        }
        shadowOf(app).clearBroadcastIntents();
        return out;
    }

    private static boolean pulled() throws InterruptedException {
        // Waits for the first broadcast of the pull. await gives up after 250 turns and returns
        // false, which the callers' assertTrue turns into a failure.
        return AppRun.await(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void chatPushPullsTheNewMessagesAndOpeningShowsTheMainScreen() throws Exception {
        // Checks that the manifest routes received-notification broadcasts to JPushReceiver, so
        // the direct onReceive calls below match what would be delivered.
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(
                new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).setPackage(app.getPackageName()), 0);
        assertEquals(JPushReceiver.class.getName(), found.get(0).activityInfo.name);

        // The token from addUser is saved so that the pull is signed in.
        FileUtils.setToken(run.server.addUser(PHONE, "pw"));
        int talking = run.server.seedCounselor("Wang", "", 10, true);
        int other = run.server.seedCounselor("Li", "", 10, true);
        run.server.seedMessage(talking, PHONE, "hello");
        run.server.seedMessage(other, PHONE, "hi");
        // counselor_id names the chat treated as open, and that decides how each pulled message is
        // announced.
        FileUtils.setShareString("counselor_id", String.valueOf(talking));
        // local_id starts at 40; once the two seeded messages are pulled it ends at 42.
        FileUtils.setShareLong("local_id", 40);

        arrive("{\"code\":\"10002\"}", 5);
        assertTrue(pulled());
        DBManager store = new DBManager(app);
        // first is the highest stored id for the open chat's counselor, the id that is announced.
        long first = store.getMaxSnsId(String.valueOf(talking));
        // The open chat's message is announced by id; the other counsellor's as a list refresh.
        assertEquals(Arrays.asList("com.renvovel.consult.IS_CHAT_REFRESH [" + first + "]",
                "com.renvovel.consult.MESSAGE_REFRESH"), broadcasts());
        // The other counselor's message was seeded second, so the overall highest id is above
        // first.
        assertTrue(store.getMaxSnsId() > first);
        // The overall highest stored id is what gets saved as sns_id.
        assertEquals(store.getMaxSnsId(), FileUtils.getShareLong("sns_id"));
        assertEquals(42, FileUtils.getShareLong("local_id"));

        // The next pull starts after the open chat's highest stored message.
        run.server.seedMessage(talking, PHONE, "again");
        arrive("{\"code\":\"10002\"}", 6);
        assertTrue(pulled());
        // The pull asked only for what lies past first, so the new message's id exceeds it and is
        // the one announced.
        long second = store.getMaxSnsId(String.valueOf(talking));
        assertTrue(second > first);
        assertEquals("com.renvovel.consult.IS_CHAT_REFRESH [" + second + "]", broadcasts().get(0));

        // The last push carried chat code 10002, so opening starts the main screen as a new task
        // that clears the screens above it.
        open();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TelluMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        // A second open without a new push starts nothing.
        open();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void otherCodesMarkOrAnnounceAndAFailedPullIsRetriedLater() throws Exception {
        // Two notifications are posted so the test can see which codes cancel theirs: 7 is removed
        // by the 10003 push, and 8 survives 10006.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(7, new Notification());
        nm.notify(8, new Notification());

        // A notice for the message centre: marked unread, its notification removed, opened as the messages screen.
        FileUtils.setUnRead("0");
        // The unread flag starts at "0", so the change to "1" comes from this push.
        arrive("{\"code\":\"10003\"}", 7);
        assertEquals("1", FileUtils.getUnRead());
        assertEquals(Collections.singletonList("com.renvovel.consult.MesagePrompt"), broadcasts());
        assertNull(shadowOf(nm).getNotification(7));
        open();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MyMsgActivity.class.getName(), started.getComponent().getClassName());

        // An ended live is announced by id; a 10006 notification stays and opens nothing.
        arrive("{\"code\":\"10004\",\"data\":{\"live_id\":\"31\"}}", 9);
        // The id inside the push's data object reaches the broadcast as its live_id extra.
        assertEquals("31", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("live_id"));
        shadowOf(app).clearBroadcastIntents();
        // Reusing id 8 checks that a 10006 push leaves the existing notification in place.
        arrive("{\"code\":\"10006\"}", 8);
        assertTrue(shadowOf(nm).getNotification(8) != null);
        // Malformed or missing extras change nothing.
        arrive("not json", 8);
        arrive(null, 8);
        open();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Collections.emptyList(), broadcasts());

        // Not signed in: the server's message is shown and the pull is tried again 2 s later.
        int counselor = run.server.seedCounselor("Wang", "", 10, true);
        // The user exists on the server, but its token is saved only after the first pull has
        // failed.
        String token = run.server.addUser(PHONE, "pw");
        run.server.seedMessage(counselor, PHONE, "hello");
        arrive("{\"code\":\"10002\"}", 10);
        // Waiting on the toast also makes sure the first pull has finished before the token is
        // saved.
        assertTrue(AppRun.await(() -> "please log in".equals(ShadowToast.getTextOfLatestToast())));
        FileUtils.setToken(token);
        // 1900 ms is short of the 2 s retry, so no broadcast has been sent yet; the next 100 ms
        // reaches the retry.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertEquals(Collections.emptyList(), broadcasts());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The retry now carries the token. No counselor_id is set in this test, so the message is
        // announced only as a list refresh.
        assertTrue(pulled());
        assertEquals(Collections.singletonList("com.renvovel.consult.MESSAGE_REFRESH"), broadcasts());
        assertTrue(new DBManager(app).getMaxSnsId() > 0);
    }
}
