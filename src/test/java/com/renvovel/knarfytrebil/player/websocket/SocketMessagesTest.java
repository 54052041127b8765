/*
 * Runs MessageService against a socket on MockWebServer and checks both directions: the JSON the
 * app sends for each event, and what it stores or reports after each event the server pushes.
 * setUp connects, waits for the server side of the socket, pushes a login answer and takes the
 * first unread pull, so every test starts signed in with that request already taken. push sends as
 * the server; next reads the app's messages until one carries the wanted event, idling the main
 * looper so work posted there runs.
 */
package com.renvovel.knarfytrebil.player.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.module.UnreadInfo;
import com.renvovel.knarfytrebil.player.module.classlive.HistoryMessageModule;
import com.renvovel.knarfytrebil.player.module.classlive.PullHistoryMessageModule;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.websocket.module.MarkReadInfo;
import com.renvovel.knarfytrebil.player.websocket.module.MessageInfo;
import com.renvovel.knarfytrebil.player.websocket.module.ReceiveHistoryMessageInfo;
import com.renvovel.knarfytrebil.player.websocket.module.SendHistoryMessageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The socket messages MessageService writes and reads with gson (websocket/module), seen from a
 * socket server on MockWebServer: what the app sends, and what it does with what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketMessagesTest {

    /**
     * A login answer for user 20; receiving it makes the app ask for its unread messages.
     */
    private static final String LOGIN = "{\"event\":\"login\",\"requestId\":\"0\",\"success\":true,\"data\":{\"userId\":20}}";
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server, queue and
     * socket fields.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The server's listener thread adds every text the app sends; next takes from it.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * The server's end of the app's socket, set on open; push needs it.
     */
    private final AtomicReference<WebSocket> peer = new AtomicReference<>();
    /**
     * 0 until the app closes the socket, then the close code it used.
     */
    private final AtomicInteger closeCode = new AtomicInteger();
    private ServiceController<MessageService> controller;
    private MessageService service;
    private DBManager db;
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response r) { peer.set(ws); }
            @Override public void onMessage(WebSocket ws, String text) { received.add(text); }
            @Override public void onClosing(WebSocket ws, int code, String reason) {
                // Records the app's close code, then completes the close handshake.
                closeCode.set(code);
                ws.close(1000, null);
            }
        }));
        server.start();
        // Set before the service starts, so its socket opens on the mock server.
        System.setProperty(HttpUtil.SERVER_PROPERTY, server.url("/").toString());
        FileUtils.setToken("tok-1");
        db = new DBManager(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildService(MessageService.class).create();
        service = controller.get();
        service.onBind(null);

        // The socket URL carries the stored token followed by a deviceid parameter.
        RecordedRequest upgrade = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue(upgrade.getPath(), upgrade.getPath().startsWith("/ws/?token=tok-1&deviceid="));
        // Waits up to five seconds for onOpen, since push needs the peer.
        for (int i = 0; i < 250 && peer.get() == null; i++) {
            Thread.sleep(20);
        }
        // The server's login answer starts the pull of unread messages from the first page.
        push(LOGIN);
        JsonObject pull = next("message/unread/list");
        assertTrue(pull.get("success").getAsBoolean());
        // The first unread pull starts from lastUserMessageId 0 and marks itself success true.
        assertEquals(0L, pull.getAsJsonObject("data").get("lastUserMessageId").getAsLong());
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        server.shutdown();
        run.close();
    }

    private void push(String json) {
        peer.get().send(json);
    }

    /** The next message the app sent with this event, parsed. */
    private JsonObject next(String event) throws InterruptedException {
        // About five seconds of 20 ms polls. Messages with other events are taken off the queue
        // and dropped, and every message returned must carry a non-empty requestId.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            String text = received.poll(20, TimeUnit.MILLISECONDS);
            if (text != null) {
                JsonObject o = JsonParser.parseString(text).getAsJsonObject();
                if (event.equals(o.get("event").getAsString())) {
                    assertTrue(text, o.get("requestId").getAsString().length() > 0);
                    return o;
                }
            }
        }
        throw new AssertionError("no " + event + " sent; got " + received);
    }

    /**
     * Runs the looper until done holds or about five seconds pass, without failing; callers assert
     * afterwards.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * A message in conversation 7 from user 30, the shape used in unread, receive and history
     * data.
     */
    private static String message(long messageId, long seqId, int type, String content, long createAt) {
        return "{\"conversationId\":7,\"userId\":30,\"messageId\":" + messageId + ",\"seqId\":" + seqId
                + ",\"messageType\":" + type + ",\"content\":\"" + content + "\",\"createAt\":" + createAt + "}";
    }

    @Test
    public void unreadPagesAndPushedMessagesAreStoredAndThePushIsAcked() throws Exception {
        // A first unread page with messages 10 and 11 that says more pages follow.
        push("{\"event\":\"message/unread/list\",\"requestId\":\"u1\",\"success\":true,\"data\":{\"list\":["
                + message(10, 1, 1, "hi", 100) + "," + message(11, 2, 1, "there", 200)
                + "],\"hasMore\":true,\"lastMessageId\":11}}");
        // hasMore asks for the next page after the last id.
        assertEquals(11L, next("message/unread/list").getAsJsonObject("data").get("lastUserMessageId").getAsLong());

        // An image message, type 2, whose URL query holds its size, 640x480.
        push("{\"event\":\"message/receive\",\"requestId\":\"r9\",\"success\":true,\"data\":"
                + message(12, 3, 2, "http://img.example/a.jpg?x=640x480", 300) + "}");
        // The app acknowledges under the server's own requestId, r9, naming the conversation and
        // message.
        JsonObject ack = next("message/receive");
        assertEquals("r9", ack.get("requestId").getAsString());
        assertEquals(7L, ack.getAsJsonObject("data").get("conversationId").getAsLong());
        assertEquals(12L, ack.getAsJsonObject("data").get("messageId").getAsLong());

        MessageInfo image = db.queryMessageBySNSId(7, 3);
        assertNotNull(image);
        // Width and height are read from the WxH value in the URL query.
        assertEquals(640, image.getWidth());
        assertEquals(480, image.getHeight());
        assertEquals(30L, image.getUserId());
        // Rows from the unread page are stored as well and found by seqId.
        assertEquals("there", db.queryMessageBySNSId(7, 2).getContent());
        UnreadInfo unread = db.getCountUnreadMsg().get(7L);
        // All three rows count as unread, with the latest createAt, 300.
        assertEquals(3, unread.getNum());
        assertEquals(300L, unread.getLastTime());
    }

    @Test
    public void sentMessagesReadMarksAndHistoryGoOutAsTheServerExpects() throws Exception {
        // As IMActivity does: the row is stored queued (sendStatus 3), then sent.
        MessageInfo ok = new MessageInfo();
        ok.setConversationId(7);
        ok.setUserId(20);
        ok.setMessageId(1);
        ok.setSeqId(4);
        ok.setMessageType(1);
        ok.setContent("hello");
        ok.setStatus(1);
        ok.setSendStatus(3);
        db.insertMessageInfo(ok);
        // message/send carries the row's conversation, seqId, type and content.
        service.sendMessage(ok);
        JsonObject send = next("message/send");
        JsonObject data = send.getAsJsonObject("data");
        assertEquals(7L, data.get("conversationId").getAsLong());
        assertEquals(4L, data.get("seqId").getAsLong());
        assertEquals(1, data.get("messageType").getAsInt());
        assertEquals("hello", data.get("content").getAsString());
        // The answer echoes the app's requestId and gives the server's messageId, 41, and
        // createAt; the app finds the row by conversation and seqId 4.
        push("{\"event\":\"message/send\",\"requestId\":\"" + send.get("requestId").getAsString()
                + "\",\"success\":true,\"data\":{\"conversationId\":7,\"seqId\":4,\"messageId\":41,\"createAt\":500}}");
        idleUntil(() -> db.queryMessageBySNSId(7, 4).getSendStatus() == 0);
        assertEquals(0, db.queryMessageBySNSId(7, 4).getSendStatus());
        assertEquals(41L, db.queryMessageBySNSId(7, 4).getMessageId());
        // A refused send keeps the server's id but is marked failed (1).
        push("{\"event\":\"message/send\",\"requestId\":\"x\",\"success\":false,\"error\":{\"code\":5,\"message\":\"no\"},"
                + "\"data\":{\"conversationId\":7,\"seqId\":4,\"messageId\":41,\"createAt\":500}}");
        // A refusal under an unrelated requestId, x, still reaches the row through its
        // conversation and seqId.
        idleUntil(() -> db.queryMessageBySNSId(7, 4).getSendStatus() == 1);
        assertEquals(1, db.queryMessageBySNSId(7, 4).getSendStatus());

        MarkReadInfo read = new MarkReadInfo();
        read.setConversationId(7);
        read.setMessageIds(Arrays.asList(12L, 11L));
        // The ids go out as a JSON array in the order given.
        service.sendMarkReadMessage(read);
        JsonObject mark = next("message/read");
        assertEquals(7L, mark.getAsJsonObject("data").get("conversationId").getAsLong());
        assertEquals("[12,11]", mark.getAsJsonObject("data").get("messageIds").toString());

        SendHistoryMessageInfo ask = new SendHistoryMessageInfo();
        ask.setConversationId(7);
        ask.setLastMessageId(10);
        AtomicReference<ReceiveHistoryMessageInfo> page = new AtomicReference<>();
        // The answer to message/history is handed to the callback.
        service.pullHistoryMessages(ask, page::set);
        JsonObject history = next("message/history");
        assertEquals(10L, history.getAsJsonObject("data").get("lastMessageId").getAsLong());
        // Answered under the request's own id: two older messages and no further pages.
        push("{\"event\":\"message/history\",\"requestId\":\"" + history.get("requestId").getAsString()
                + "\",\"success\":true,\"data\":{\"list\":[" + message(8, 1, 2, "http://i/b.png?X=30x20", 90) + ","
                + message(9, 2, 1, "old", 95) + "],\"hasMore\":false,\"lastMessageId\":8}}");
        idleUntil(() -> page.get() != null);
        assertEquals(2, page.get().getList().size());
        assertEquals(false, page.get().isHasMore());
        // History rows are stored too, and the image size is read from the upper-case X parameter,
        // width 30.
        assertEquals(30, db.queryMessageBySNSId(7, 1).getWidth());
        List<Long> stored = new ArrayList<>();
        for (MessageInfo m : db.queryMessageInfoList(7, 100)) {
            stored.add(m.getMessageId());
        }
        // Stored ids in ascending order: 8 and 9 from history, then 41 from the sent row.
        assertEquals(Arrays.asList(8L, 9L, 41L), stored);
    }

    @Test
    public void aSecondCourseHistoryPullResendsItsOwnRequest() throws Exception {
        AtomicReference<HistoryMessageModule> page = new AtomicReference<>();
        // Data is an inner class, so it is created through a PullHistoryMessageModule instance.
        PullHistoryMessageModule.Data first = new PullHistoryMessageModule().new Data();
        first.setCourseId(5);
        service.pullHistoryMessage(first, page::set);
        // An empty list answered under the request's id still reaches the callback.
        push("{\"event\":\"course/live/history\",\"requestId\":\"" + next("course/live/history").get("requestId").getAsString()
                + "\",\"success\":true,\"data\":{\"list\":[],\"hasMore\":false}}");
        idleUntil(() -> page.get() != null);
        assertNotNull(page.get());

        PullHistoryMessageModule.Data second = new PullHistoryMessageModule().new Data();
        second.setCourseId(6);
        service.pullHistoryMessage(second, page::set);
        // Left unanswered, the course 6 request is sent again with the same courseId, so next
        // finds it twice.
        assertEquals(6, next("course/live/history").getAsJsonObject("data").get("courseId").getAsInt());
        // Unanswered, it is sent again for the same course.
        assertEquals(6, next("course/live/history").getAsJsonObject("data").get("courseId").getAsInt());
    }

    @Test
    public void onlyKickoutWithCode997SignsTheUserOut() throws Exception {
        // One kickout with code 500 and one with no error at all.
        push("{\"event\":\"kickout\",\"requestId\":\"k1\",\"success\":false,\"error\":{\"code\":500,\"message\":\"x\"}}");
        push("{\"event\":\"kickout\",\"requestId\":\"k2\",\"success\":false}");
        // A login pushed after them is answered, so both were handled before the token is read.
        push(LOGIN);
        // The unread pull that answers the login shows the earlier pushes were already handled.
        next("message/unread/list");
        // Still connected: the next send still reaches the server.
        MarkReadInfo read = new MarkReadInfo();
        read.setConversationId(7);
        // A read mark with no ids still goes out, so the socket is still open.
        service.sendMarkReadMessage(read);
        next("message/read");
        assertEquals("tok-1", FileUtils.getToken());

        push("{\"event\":\"kickout\",\"requestId\":\"k3\",\"success\":false,\"error\":{\"code\":997,\"message\":\"elsewhere\"}}");
        // Waits for both effects of code 997: the token cleared and the socket closed.
        idleUntil(() -> FileUtils.getToken() == null && closeCode.get() != 0);
        assertEquals(null, FileUtils.getToken());
        // The app closes the socket with code 1001.
        assertEquals(1001, closeCode.get());
    }
}
