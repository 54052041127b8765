// Stand-in for the app's API and socket servers (not rebuilt): the chat socket of StandInServer
// (path /ws/?token=...). It greets with "login", stores the messages users send into their
// conversations and hands them to the other member, answers unread lists, history and read
// marks, opens call orders for "audio/call" and "audio/rand" (the call itself is the SIP
// stand-in's, so no "audio/match" ever follows), and runs the live-class rooms.
package standin;

import static standin.StandInServer.m;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

final class Socket {

    private final StandInServer s;
    private final Store st;
    final List<Conn> conns = new CopyOnWriteArrayList<>();

    Socket(StandInServer s) {
        this.s = s;
        this.st = s.store;
    }

    MockResponse upgrade(String token) {
        return new MockResponse().withWebSocketUpgrade(new Conn(token));
    }

    void closeAll() {
        for (Conn c : conns) c.ws.close(1001, "server stopped");
        conns.clear();
    }

    /** Sends an event to every open socket of a user. */
    void push(int userId, String event, Object data) {
        for (Conn c : conns) {
            if (c.user != null && c.user.id == userId) c.send(event, String.valueOf(System.currentTimeMillis()), true, data, null);
        }
    }

    /** Sends a live-class message to every socket in that class room except the sender's. */
    void pushRoom(int courseId, Conn except, Map<String, Object> liveMessage) {
        for (Conn c : conns) {
            if (c != except && c.rooms.contains(courseId)) {
                c.send("course/live/receive", String.valueOf(System.currentTimeMillis()), true, liveMessage, null);
            }
        }
    }

    static Map<String, Object> message(Store.Message msg) {
        return m("conversationId", msg.conversationId, "userId", (long) msg.userId, "messageId", msg.id,
                "messageType", msg.type, "content", msg.content, "createAt", msg.createAt, "seqId", msg.seqId);
    }

    final class Conn extends WebSocketListener {
        final String token;
        final List<Integer> rooms = new CopyOnWriteArrayList<>();
        Store.User user;
        WebSocket ws;

        Conn(String token) {
            this.token = token;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            ws = webSocket;
            synchronized (st) {
                user = st.usersByToken.get(token);
            }
            conns.add(this);
            if (user == null) send("login", "0", false, null, err(401, "token is not valid"));
            else send("login", "0", true, m("userId", (long) user.id), null);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject in;
            try {
                in = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                return;
            }
            String event = str(in, "event");
            String requestId = str(in, "requestId");
            JsonObject d = in.has("data") && in.get("data").isJsonObject() ? in.getAsJsonObject("data") : new JsonObject();
            if (user == null) {
                send(event, requestId, false, null, err(401, "token is not valid"));
                return;
            }
            synchronized (st) {
                handle(event, requestId, d);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            conns.remove(this);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            conns.remove(this);
        }

        private void handle(String event, String requestId, JsonObject d) {
            switch (event) {
                case "message/unread/list": {
                    long after = lng(d, "lastUserMessageId");
                    List<Object> list = new ArrayList<>();
                    long last = after;
                    boolean more = false;
                    for (Store.Message msg : st.messages) {
                        Store.Conversation c = st.conversations.get(msg.conversationId);
                        if (msg.id <= after || msg.userId == user.id || msg.readBy.contains(user.id) || !member(c)) continue;
                        if (list.size() == 20) {
                            more = true;
                            break;
                        }
                        list.add(message(msg));
                        last = msg.id;
                    }
                    send(event, requestId, true, m("list", list, "hasMore", more, "lastMessageId", last), null);
                    break;
                }
                case "message/send": {
                    Store.Conversation c = st.conversations.get(lng(d, "conversationId"));
                    long seq = lng(d, "seqId");
                    if (!member(c)) {
                        send(event, requestId, false, m("conversationId", lng(d, "conversationId"), "seqId", seq), err(1, "no such conversation"));
                        break;
                    }
                    // A resend of the same message (same seqId) is acknowledged again, not stored twice.
                    Store.Message msg = null;
                    for (Store.Message x : st.messages) if (x.conversationId == c.id && x.userId == user.id && x.seqId == seq) msg = x;
                    if (msg == null) {
                        msg = addMessage(c, user.id, (int) lng(d, "messageType"), str(d, "content"), seq);
                        push(c.userId == user.id ? c.counselorId : c.userId, "message/receive", message(msg));
                    }
                    send(event, requestId, true, m("conversationId", c.id, "seqId", seq, "messageId", msg.id, "createAt", msg.createAt), null);
                    break;
                }
                case "message/read": {
                    List<Long> ids = new ArrayList<>();
                    if (d.has("messageIds") && d.get("messageIds").isJsonArray()) {
                        for (JsonElement e : d.getAsJsonArray("messageIds")) ids.add(e.getAsLong());
                    }
                    for (Store.Message msg : st.messages) {
                        if (msg.conversationId == lng(d, "conversationId") && (ids.isEmpty() || ids.contains(msg.id))) msg.readBy.add(user.id);
                    }
                    send(event, requestId, true, null, null);
                    break;
                }
                case "message/history": {
                    Store.Conversation c = st.conversations.get(lng(d, "conversationId"));
                    if (!member(c)) {
                        send(event, requestId, false, null, err(1, "no such conversation"));
                        break;
                    }
                    long before = lng(d, "lastMessageId");
                    List<Store.Message> older = new ArrayList<>();
                    for (Store.Message msg : st.messages) {
                        if (msg.conversationId == c.id && (before <= 0 || msg.id < before)) older.add(msg);
                    }
                    int from = Math.max(0, older.size() - 10);
                    List<Object> list = new ArrayList<>();
                    for (int i = older.size() - 1; i >= from; i--) list.add(message(older.get(i)));
                    send(event, requestId, true, m("list", list, "hasMore", from > 0,
                            "lastMessageId", from < older.size() ? older.get(from).id : 0), null);
                    break;
                }
                case "message/receive":
                    // The app's acknowledgement of a pushed message; nothing to answer.
                    break;
                case "audio/rand": {
                    Store.Counselor found = null;
                    for (Store.Counselor c : st.counselors.values()) if (c.online && found == null) found = c;
                    if (found == null) send(event, requestId, false, null, err(1, "no counsellor is online"));
                    else send(event, requestId, true, m("order", m("orderId", st.newOrder(user, found.id, 1).sn)), null);
                    break;
                }
                case "audio/call": {
                    Store.Counselor c = st.counselors.get((int) lng(d, "counselorId"));
                    if (c == null || !c.online) send(event, requestId, false, null, err(1, "the counsellor is not online"));
                    else send(event, requestId, true, m("order", m("orderId", st.newOrder(user, c.id, 0).sn)), null);
                    break;
                }
                case "audio/cancel": {
                    int counselorId = (int) lng(d, "counselorId");
                    for (Store.Order o : st.orders.values()) {
                        if (o.uid == user.id && !o.ended && (counselorId == 0 || o.counselorId == counselorId)) o.cancelled = true;
                    }
                    send(event, requestId, true, null, null);
                    break;
                }
                case "audio/report": {
                    Store.Order o = st.orders.get(str(d, "orderId"));
                    if (o == null || o.uid != user.id) {
                        send(event, requestId, false, null, err(1, "no such order"));
                        break;
                    }
                    o.duration = Math.max(o.duration, (int) lng(d, "duration"));
                    send(event, requestId, true, null, null);
                    break;
                }
                case "course/live/join":
                case "course/live/leave": {
                    Store.Course c = st.courses.get((int) lng(d, "courseId"));
                    if (c == null) {
                        send(event, requestId, false, m("courseId", (int) lng(d, "courseId")), err(1, "no such class"));
                        break;
                    }
                    if (event.endsWith("join")) {
                        if (!rooms.contains(c.id)) {
                            rooms.add(c.id);
                            c.viewNum++;
                        }
                    } else {
                        rooms.remove((Integer) c.id);
                    }
                    int online = 0;
                    for (Conn x : conns) if (x.rooms.contains(c.id)) online++;
                    send(event, requestId, true, m("courseId", c.id, "onlineCount", online,
                            "forbidden", c.forbidden.contains(user.id)), null);
                    break;
                }
                case "course/live/send": {
                    Store.Course c = st.courses.get((int) lng(d, "courseId"));
                    String why = c == null ? "no such class" : c.status == 2 ? "the class is over"
                            : c.forbidden.contains(user.id) ? "you are muted in this class" : null;
                    if (why != null) {
                        send(event, requestId, false, null, err(1, why));
                        break;
                    }
                    Map<String, Object> msg = ApiLearn.addLiveMessage(st, c, user.id, (int) lng(d, "contentType"),
                            str(d, "content"), lng(d, "replyId"));
                    send(event, requestId, true, m("courseId", c.id, "replyId", msg.get("replyId"),
                            "courseLiveId", msg.get("courseLiveId")), null);
                    pushRoom(c.id, this, ApiLearn.liveView(s, msg, -1));
                    break;
                }
                case "course/live/history": {
                    Store.Course c = st.courses.get((int) lng(d, "courseId"));
                    if (c == null) {
                        send(event, requestId, false, null, err(1, "no such class"));
                        break;
                    }
                    // sort 1 (playback): oldest first after the cursor; otherwise newest first
                    // before it.
                    boolean forward = lng(d, "sort") == 1;
                    long cursor = lng(d, "lastCourseLiveId");
                    int limit = (int) Math.max(1, lng(d, "limit"));
                    List<Map<String, Object>> page = ApiLearn.livePage(c, cursor, forward, limit + 1);
                    boolean more = page.size() > limit;
                    List<Object> list = new ArrayList<>();
                    long last = cursor;
                    for (int i = 0; i < Math.min(limit, page.size()); i++) {
                        list.add(ApiLearn.liveView(s, page.get(i), user.id));
                        last = (Long) page.get(i).get("courseLiveId");
                    }
                    send(event, requestId, true, m("courseId", (long) c.id, "lastCourseLiveId", last, "hasMore", more,
                            "selfUserId", (long) user.id, "list", list), null);
                    break;
                }
                default:
                    send(event, requestId, false, null, err(404, "unknown event"));
            }
        }

        private boolean member(Store.Conversation c) {
            return c != null && (c.userId == user.id || c.counselorId == user.id);
        }

        void send(String event, String requestId, boolean success, Object data, Object error) {
            Map<String, Object> out = m("event", event, "requestId", requestId, "success", success);
            if (data != null) out.put("data", data);
            if (error != null) out.put("error", error);
            if (ws != null) ws.send(StandInServer.GSON.toJson(out));
        }
    }

    Store.Message addMessage(Store.Conversation c, int from, int type, String content, long seq) {
        Store.Message msg = new Store.Message();
        msg.id = st.nextId();
        msg.conversationId = c.id;
        msg.userId = from;
        msg.type = type;
        msg.content = content;
        c.seq = Math.max(c.seq + 1, seq);
        msg.seqId = seq > 0 ? seq : c.seq;
        msg.createAt = System.currentTimeMillis() / 1000;
        c.updateAt = msg.createAt;
        st.messages.add(msg);
        return msg;
    }

    private static Map<String, Object> err(int code, String message) {
        return m("code", code, "message", message);
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static long lng(JsonObject o, String k) {
        try {
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
