/*
 * Drives PushMessageReceiver through its JPush callbacks under Robolectric, against the AppRun
 * server and the app's shared stores: DBManager, FileUtils and TagAliasOperatorHelper.
 * Notification extras go in through arrive, and broadcasts reads and then clears what the
 * application recorded, so each check sees only what the last callback sent. The tag tests build
 * JPushMessage results by reflection and advance the paused main looper by hand to see when a
 * retry fires. The unread mark and the helper's static sequence outlive a single call, so
 * assertions compare against values set or read just before.
 */
package com.renvovel.knarfytrebil.player.jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.websocket.DBManager;
import com.renvovel.knarfytrebil.player.websocket.module.MessageInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the push receiver does with what JPush hands it (the SDK is a stand-in that never
 * delivers, so the test hands the callbacks over as the SDK would).
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageReceiverTest {

    /**
     * The application context is passed to every callback, and its shadow also records the
     * broadcasts and activity starts the tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PushMessageReceiver receiver = new PushMessageReceiver();
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own AppRun, which tearDown closes.
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    private void arrive(String extras) {
        // Only notificationExtras is filled, so the JSON string is all the receiver is given to
        // work with; a null argument is passed through as is to cover the no-extras case.
        NotificationMessage n = new NotificationMessage();
        n.notificationExtras = extras;
        receiver.onNotifyMessageArrived(app, n);
    }

    /** The actions broadcast since the last call. */
    private List<String> broadcasts() {
        List<String> out = new ArrayList<>();
        // Keeps just the action of each recorded broadcast. Clearing afterwards means the next
        // call returns only what was sent in between.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            out.add(i.getAction());
        }
        shadowOf(app).clearBroadcastIntents();
        return out;
    }

    private static JPushMessage result(int sequence, int errorCode) throws Exception {
        JPushMessage m = new JPushMessage();
        // sequence and errorCode are written through reflection on the declared fields. If either
        // field is renamed or stops being an int, this fails with an exception rather than
        // building a wrong message.
        Field s = JPushMessage.class.getDeclaredField("sequence");
        s.setAccessible(true);
        s.setInt(m, sequence);
        Field e = JPushMessage.class.getDeclaredField("errorCode");
        e.setAccessible(true);
        e.setInt(m, errorCode);
        return m;
    }

    @Test
    public void thePushSdksDeliveryReachesThisReceiver() {
        // Addressed as the push SDK would address it: the RECEIVE_MESSAGE action, with the app's
        // own package as both category and target package. The query therefore only finds
        // receivers declared by this app.
        Intent delivery = new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(delivery, 0);
        // Exactly one match is required, so a second receiver for the same action fails the test
        // just as a missing one does.
        assertEquals(1, found.size());
        assertEquals(PushMessageReceiver.class.getName(), found.get(0).activityInfo.name);
    }

    @Test
    public void arrivedNotificationsAreAnnouncedByTheirCode() throws Exception {
        // A chat message the socket already stored as unread is not announced again; an unknown one is.
        MessageInfo stored = new MessageInfo();
        stored.setConversationId(7);
        stored.setMessageId(55);
        stored.setSeqId(1);
        stored.setMessageType(1);
        stored.setContent("hi");
        stored.setStatus(0);
        // Message 55 is stored with status 0. The receiver must treat it as already held by the
        // socket, so a push naming 55 announces nothing.
        new DBManager(app).insertMessageInfo(stored);
        // Clearing after the insert makes the next check count only what arrive sends.
        shadowOf(app).clearBroadcastIntents();
        arrive("{\"code\":\"10002\",\"data\":{\"messageId\":55}}");
        assertEquals(Collections.emptyList(), broadcasts());
        // Id 56 has no stored row, so the same code 10002 now yields exactly one chat broadcast.
        arrive("{\"code\":\"10002\",\"data\":{\"messageId\":56}}");
        assertEquals(Collections.singletonList("com.renvovel.consult.NEW_CHAT_MESSAGE"), broadcasts());

        // The message centre's unread mark.
        FileUtils.setUnRead("0");
        // The mark was reset to "0" just before, so reading "1" here proves this arrival set it
        // and not an earlier test.
        arrive("{\"code\":\"10003\"}");
        assertEquals("1", FileUtils.getUnRead());
        assertEquals(Collections.singletonList("com.renvovel.consult.MesagePrompt"), broadcasts());

        // A live that ended, named by its id.
        arrive("{\"code\":\"10004\",\"data\":{\"live_id\":\"31\"}}");
        // The recorded intents are read directly here, because the live_id extra must be checked
        // as well as the action.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.renvovel.consult.endlive", sent.get(0).getAction());
        assertEquals("31", sent.get(0).getStringExtra("live_id"));
        shadowOf(app).clearBroadcastIntents();

        // Payloads without their data, malformed or without extras announce nothing.
        arrive("{\"code\":\"10004\",\"data\":{}}");
        // Each of these must be dropped without a broadcast or an exception: 10004 without
        // live_id, 10002 without data, text that is not JSON, null extras, and a code with no
        // handler. A single check after all five covers them together.
        arrive("{\"code\":\"10002\"}");
        arrive("not json");
        arrive(null);
        arrive("{\"code\":\"99999\"}");
        assertEquals(Collections.emptyList(), broadcasts());
    }

    @Test
    public void openingANotificationStartsTheMainScreenOnlyWhenNoScreenIsOpen() throws Exception {
        ShadowChoreographer.setPaused(true);
        ActivityController<TelluMainActivity> main = Robolectric.buildActivity(TelluMainActivity.class).setup();
        // Clears the start of the main activity itself, so the next check sees only what the
        // receiver starts.
        shadowOf(app).clearNextStartedActivities();
        receiver.onNotifyMessageOpened(app, new NotificationMessage());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the only screen is destroyed, the same call must start TelluMainActivity. The flags
        // are compared for equality, so any added or missing flag fails the test.
        main.pause().stop().destroy();
        receiver.onNotifyMessageOpened(app, new NotificationMessage());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TelluMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
    }

    @Test
    public void theUsersPushTagIsSetAndRetriedOnlyOnATimeout() throws Exception {
        ShadowChoreographer.setPaused(true);
        // The role and token are set before the activity is built, so its user-info load runs as
        // this logged-in user.
        FileUtils.setRoleChoose("1");
        String token = run.server.addUser("13800000021", "pw");
        FileUtils.setToken(token);
        TagAliasOperatorHelper helper = TagAliasOperatorHelper.getInstance();
        // Sequence 2 is removed first, so the wait below only passes once the main screen has
        // stored a new request under it.
        helper.remove(2);
        // The main screen loads the user's info and sets the push tag the server names (sequence 2).
        Robolectric.buildActivity(TelluMainActivity.class).setup();
        assertTrue(AppRun.await(() -> helper.get(2) != null));
        TagAliasBean bean = (TagAliasBean) helper.get(2);
        assertEquals(TagAliasOperatorHelper.ACTION_SET, bean.action);
        // The tag itself is the failure message, so a wrong prefix shows up in the output.
        assertTrue(bean.tags.iterator().next(), bean.tags.iterator().next().startsWith("user_"));

        // Another failure is kept without a retry.
        int before = TagAliasOperatorHelper.sequence;
        // Error 6001 is followed by 61 seconds of looper time, past the one-minute retry delay.
        // The counter and the stored bean must both stay unchanged.
        receiver.onTagOperatorResult(app, result(2, 6001));
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(before, TagAliasOperatorHelper.sequence);
        assertSame(bean, helper.get(2));

        // A timeout is sent again a minute later under a new sequence.
        receiver.onTagOperatorResult(app, result(2, 6002));
        // Nothing has fired after 59 seconds, and 2 more seconds (61 in total) trigger the retry.
        // This brackets the delay between 59 and 61 seconds.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals(before, TagAliasOperatorHelper.sequence);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        int retry = TagAliasOperatorHelper.sequence;
        assertEquals(before + 1, retry);
        // The retry stores the same bean object under the new sequence, before + 1.
        assertSame(bean, helper.get(retry));

        // Success drops the request; a result for an unknown sequence is ignored.
        receiver.onCheckTagOperatorResult(app, result(retry, 0));
        assertNull(helper.get(retry));
        // Sequence 999 has no stored request, so even a 6002 result schedules nothing, and the
        // counter still equals retry after the delay has passed.
        receiver.onTagOperatorResult(app, result(999, 6002));
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(retry, TagAliasOperatorHelper.sequence);
    }
}
