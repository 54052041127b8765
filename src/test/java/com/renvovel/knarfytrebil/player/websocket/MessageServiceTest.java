/*
 * Drives MessageService over a live socket, served either by AppRun's server or by a MockWebServer
 * upgraded to a websocket, and checks what the app does: the unread mark on TelluMainActivity,
 * unread counts in DBManager and FileUtils, a notification once no screen is open, reconnecting
 * with the same token after a drop, and CallingActivity started from a match notice. Each test
 * creates the service, calls onBind to start the connection, and uses await to run the main looper
 * until the expected effect shows. The finally blocks destroy the service before the servers stop,
 * so no socket outlives its test.
 */
package com.renvovel.knarfytrebil.player.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.consultation.CallingActivity;
import com.renvovel.knarfytrebil.player.consultation.matchanimation.RandomMatchActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The message service against the socket: the unread mark and the notification a counsellor's
 * message gives, a match call (bill notice) opening the call screen, and reconnecting after the
 * connection fails.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

    /**
     * The Robolectric application, used here for system services, the broadcasts it records and
     * the activities started from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main looper, moving the clock (frames are paused), until the condition holds. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 20 ms looper time plus 20 ms of sleep allow about 16 seconds; the sleep
        // lets socket threads deliver, and the looper step runs what they posted and moves the
        // paused clock so delayed posts fire.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * True once any broadcast with this action has been sent; the shadow application keeps every
     * one.
     */
    private boolean broadcast(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    /**
     * The notifications the shadow NotificationManager holds.
     */
    private List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void aCounsellorsMessageShowsTheUnreadMarkOrANotificationWhenNoScreenIsOpen() throws Exception {
        // run.server adds the user, seeds the counsellor and sends that user messages; run.close()
        // in finally ends it.
        AppRun run = new AppRun();
        ServiceController<MessageService> controller = null;
        try {
            // With frames paused, the main looper's clock only moves when the test idles it.
            ShadowChoreographer.setPaused(true);
            // Role and token are stored before the screen and the service start, so both see a
            // signed-in user.
            FileUtils.setRoleChoose("1");
            String phone = "13800000031";
            FileUtils.setToken(run.server.addUser(phone, "pw"));
            // The returned id is the sender of the messages seeded later.
            int counselor = run.server.seedCounselor("王老师", "倾听", 2, true);
            // A fresh process: DBManager's shared instance would otherwise keep an earlier test's
            // application (and database file).
            Field shared = DBManager.class.getDeclaredField("mInstance");
            shared.setAccessible(true);
            shared.set(null, null);
            // setup runs create, start and resume, so this activity is an open screen while the
            // first message arrives.
            ActivityController<TelluMainActivity> main = Robolectric.buildActivity(TelluMainActivity.class).setup();
            View mark = main.get().findViewById(R.id.my_consultation_mesage_prompt);
            // Nothing is unread yet, so the prompt starts INVISIBLE.
            assertEquals(View.INVISIBLE, mark.getVisibility());

            controller = Robolectric.buildService(MessageService.class).create();
            // The service is not bound through the system; calling onBind directly starts its
            // connection.
            controller.get().onBind(null);
            // Signed in on the socket: the (empty) unread pull has been answered.
            assertTrue(await(() -> broadcast("com.renvovel.consult.MESSAGE_REFRESH")));

            // seedMessage returns the conversation id that the stored row and the unread map are
            // keyed by.
            long conversation = run.server.seedMessage(counselor, phone, "你好");
            // A separate manager reads the same table the service writes.
            DBManager db = new DBManager(app);
            // The service both counts the message and tells the open activity, whose prompt turns
            // visible; FileUtils keeps the total unread count as a string.
            assertTrue(await(() -> mark.getVisibility() == View.VISIBLE));
            assertEquals(1, db.getCountUnreadMsg().get(conversation).getNum());
            assertEquals("1", FileUtils.getUnRead());
            // A screen is open: no notification.
            assertEquals(0, notifications().size());

            // Pausing, stopping and destroying the only activity leaves no screen open, so the
            // next message goes to a notification.
            main.pause().stop().destroy();
            run.server.seedMessage(counselor, phone, "在吗");
            assertTrue(await(() -> notifications().size() == 1));
            Notification n = notifications().get(0);
            assertEquals("未读消息", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("您有新的消息,请注意查收~", n.extras.getString(Notification.EXTRA_TEXT));
            // The second message adds to the same conversation's count.
            assertEquals(2, db.getCountUnreadMsg().get(conversation).getNum());
        } finally {
            // Destroying the service closes its socket before the server goes away.
            if (controller != null) controller.destroy();
            run.close();
        }
    }

    @Test
    public void aFailedConnectionIsOpenedAgainAndSignsIn() throws Exception {
        AppRun run = new AppRun();
        MockWebServer server = new MockWebServer();
        // One-element arrays and the CopyOnWriteArrayList carry values from the server's listener
        // threads back to the test while it reads them.
        WebSocket[] first = new WebSocket[1];
        List<String> sent = new CopyOnWriteArrayList<>();
        // The login answer the server sends as soon as a socket opens; the app replies with its
        // unread pull.
        String login = "{\"event\":\"login\",\"requestId\":\"0\",\"success\":true,\"data\":{\"userId\":20}}";
        // The first socket is dropped by the server once the app has signed in on it (its unread
        // pull shows that the app saw the socket open); the second stays.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response r) {
                // Kept so the test can check that the first socket really opened before it was
                // dropped.
                first[0] = ws;
                ws.send(login);
            }
            @Override public void onMessage(WebSocket ws, String text) {
                // cancel drops the connection without a close handshake; the first text the app
                // sends here is its unread pull.
                ws.cancel();
            }
        }));
        // The second upgrade stays open and records every text the app sends on it.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response r) {
                ws.send(login);
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
            }
            @Override public void onMessage(WebSocket ws, String text) {
                sent.add(text);
            }
        }));
        server.start();
        // Points the app's server address at the mock server, so the socket goes to its /ws/ path.
        System.setProperty(HttpUtil.SERVER_PROPERTY, server.url("/").toString());
        ServiceController<MessageService> controller = null;
        try {
            // The token is stored before the service starts, since the socket URL carries it as a
            // query parameter.
            FileUtils.setToken("tok-9");
            controller = Robolectric.buildService(MessageService.class).create();
            controller.get().onBind(null);
            assertTrue(server.takeRequest(5, TimeUnit.SECONDS).getPath().startsWith("/ws/?token=tok-9"));

            // The retry comes within a few seconds, with the same token, and signs in again.
            RecordedRequest[] again = new RecordedRequest[1];
            // Looks for the second upgrade while moving the looper, so a retry the service posts
            // with a delay can fire; the InterruptedException is rethrown unchecked because a
            // BooleanSupplier cannot throw it.
            assertTrue(await(() -> {
                try {
                    return (again[0] = server.takeRequest(10, TimeUnit.MILLISECONDS)) != null;
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }));
            assertNotNull(first[0]);
            assertTrue(again[0].getPath(), again[0].getPath().startsWith("/ws/?token=tok-9"));
            // Signed in on the new socket, the service asks for its unread messages.
            assertTrue(await(() -> sent.stream().anyMatch(t -> t.contains("\"message/unread/list\""))));
        } finally {
            if (controller != null) controller.destroy();
            server.shutdown();
            run.close();
        }
    }

    @Test
    public void aMatchCallFromTheSocketOpensTheCallScreen() throws Exception {
        AppRun run = new AppRun();
        MockWebServer server = new MockWebServer();
        // Every text the app sends; it is printed if no call screen starts.
        List<String> sent = new CopyOnWriteArrayList<>();
        // The socket server answers the random-match request with the matched counsellor's call
        // (a bill notice), then repeats it.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
            }
            @Override public void onMessage(WebSocket ws, String text) {
                sent.add(text);
                // Only the app's audio/rand request gets an answer: an acknowledgement, then the
                // same match notice twice, so the test can check that the repeat is ignored.
                if (text.contains("\"audio/rand\"")) {
                    ws.send("{\"event\":\"audio/rand\",\"requestId\":\"r\",\"success\":true}");
                    // The voip fields, counsellor and order id here are each checked against the
                    // extras of the started call intent.
                    String match = "{\"event\":\"audio/match\",\"requestId\":\"m\",\"success\":true,\"data\":{"
                            + "\"voip\":{\"server\":\"sip.example\",\"account\":\"1001\",\"password\":\"pw\",\"called\":\"2002\"},"
                            + "\"counselor\":{\"name\":\"王老师\",\"avatar\":\"\"},\"order\":{\"orderId\":\"SN1\"}}}";
                    ws.send(match);
                    ws.send(match);
                }
            }
        }));
        server.start();
        System.setProperty(HttpUtil.SERVER_PROPERTY, server.url("/").toString());
        ServiceController<MessageService> controller = null;
        ActivityController<RandomMatchActivity> screen = null;
        try {
            // Frame callbacks run only when the clock moves, and the clock moves only inside
            // await.
            ShadowChoreographer.setPaused(true);
            FileUtils.setToken("tok-m");
            controller = Robolectric.buildService(MessageService.class).create();
            // Answers bindService calls for MessageService with this service's binder, so
            // RandomMatchActivity binds to the same instance and uses its socket.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MessageService.class),
                    new ComponentName(app, MessageService.class), controller.get().onBind(null));
            // The match screen acts only while it is the top screen.
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            // The shadow ActivityManager reports RandomMatchActivity as the top task.
            top.topActivity = new ComponentName(app, RandomMatchActivity.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

            // On Wi-Fi (on a slow mobile network the screen gives up at once).
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Active network is a connected Wi-Fi NetworkInfo.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

            screen = Robolectric.buildActivity(RandomMatchActivity.class).setup();
            RandomMatchActivity match = screen.get();
            Intent[] call = new Intent[1];
            // getNextStartedActivity also removes the intent it returns, which the final check
            // after the repeat relies on.
            assertTrue(sent.toString(), await(() -> (call[0] = shadowOf(app).getNextStartedActivity()) != null));
            assertTrue(sent.stream().anyMatch(t -> t.contains("\"audio/rand\"")));
            // voip.server maps to voip_add, account to voipnumber, password to voip_pass, called
            // to counselor, and order.orderId to orderId.
            assertEquals(CallingActivity.class.getName(), call[0].getComponent().getClassName());
            assertEquals("sip.example", call[0].getStringExtra("voip_add"));
            assertEquals("1001", call[0].getStringExtra("voipnumber"));
            assertEquals("pw", call[0].getStringExtra("voip_pass"));
            assertEquals("2002", call[0].getStringExtra("counselor"));
            assertEquals("SN1", call[0].getStringExtra("orderId"));
            // The match screen finishes itself once the call screen starts.
            assertTrue(match.isFinishing());
            // The repeated notice opens nothing more.
            for (int i = 0; i < 50; i++) {
                // About one second of looper and wall time, for the repeated notice to arrive and
                // be handled.
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            // No second intent was started, so the repeat opened nothing.
            assertEquals(null, shadowOf(app).getNextStartedActivity());
        } finally {
            // Stops the screen's radar thread.
            if (screen != null) screen.pause().stop().destroy();
            if (controller != null) controller.destroy();
            server.shutdown();
            run.close();
        }
    }
}
