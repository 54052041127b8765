// Stand-in for the app's API and socket servers (not rebuilt): personal-centre routes of
// StandInServer (collected lessons and posts, the assistant chat, image uploads).
package standin;

import static standin.StandInServer.M_NOT_LOGGED_IN;
import static standin.StandInServer.NOT_LOGGED_IN;
import static standin.StandInServer.fail;
import static standin.StandInServer.m;
import static standin.StandInServer.mfail;
import static standin.StandInServer.mok;
import static standin.StandInServer.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

final class ApiMy {

    private ApiMy() {
    }

    static void add(StandInServer s) {
        Store st = s.store;

        // type 1: collected lessons, type 2: collected posts, type 0 (the older client's "all"): both;
        // newest first, 10 from offset. channel "1" marks a lesson, "2" a post (its type: 1 PK, 2
        // choice, 3 topic).
        StandInServer.Route collection = r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            int type = r.i("type", 1);
            List<Store.Collect> mine = new ArrayList<>();
            for (Store.Collect c : st.collects) {
                if (c.uid == r.user.id && (c.kind.equals(type == 2 ? "post" : "lesson") || type == 0 && "post".equals(c.kind))) mine.add(0, c);
            }
            int offset = Math.max(0, r.i("offset", 0));
            List<Object> list = new ArrayList<>();
            for (int i = offset; i < Math.min(mine.size(), offset + 10); i++) {
                Store.Collect c = mine.get(i);
                String title = "", from = "", lessonType = "", postType = "";
                if ("lesson".equals(c.kind)) {
                    Store.Lesson l = st.lessons.get(c.targetId);
                    if (l != null) {
                        title = l.title;
                        from = l.from;
                        lessonType = l.type;
                    }
                } else {
                    Store.Post p = st.posts.get(c.targetId);
                    if (p != null) {
                        title = p.title;
                        from = st.nameOf(p.uid);
                        postType = String.valueOf(st.typeOf(p));
                    }
                }
                boolean post = "post".equals(c.kind);
                list.add(m("collect_id", String.valueOf(c.id), "id", String.valueOf(c.targetId),
                        "type", post ? postType : "1", "lesson_type", lessonType, "channel", post ? "2" : "1",
                        "title", title, "from", from, "add_time", Store.date(c.time, "yyyy-MM-dd")));
            }
            return ok(m("list", list));
        };
        s.on("/client2/v2/usercenter/collection", collection);
        // The older client (NewMyCollectActivity's fragments) asks the same list on its own path.
        s.on("/v2/usercenter/collection", collection);

        s.on("/client2/v2/usercenter/delete-collect", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            int id = r.i("collect_id", -1);
            if (!st.collects.removeIf(c -> c.id == id && c.uid == r.user.id)) return fail(1, "no such collection");
            return ok(null);
        });

        // The older client reads only data: "0" when nothing was deleted.
        s.on("/v2/usercenter/delete-collect", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            int id = r.i("collect_id", -1);
            return ok(st.collects.removeIf(c -> c.id == id && c.uid == r.user.id) ? "1" : "0");
        });

        // The assistant chat: messages the user sent (sender 1) and the assistant's answers
        // (sender 2). Nobody answers here, so feedback stays empty.
        s.on("/misc/assistant/messagelist", r -> {
            if (r.user == null) return M_NOT_LOGGED_IN;
            long before = r.l("lastId", 0);
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> msg : st.assistant) {
                if ((Integer) msg.get("uid") == r.user.id && (before == 0 || (Long) msg.get("messageId") < before)) mine.add(0, msg);
            }
            List<Object> list = new ArrayList<>();
            long last = before;
            for (int i = 0; i < Math.min(20, mine.size()); i++) {
                Map<String, Object> msg = new java.util.LinkedHashMap<>(mine.get(i));
                msg.remove("uid");
                list.add(msg);
                last = (Long) msg.get("messageId");
            }
            return mok(m("list", list, "hasMore", mine.size() > 20, "lastId", last));
        });

        s.on("/misc/assistant/send", r -> {
            if (r.user == null) return M_NOT_LOGGED_IN;
            if (r.i("status", 0) == 2) {
                if (r.s("content").isEmpty()) return mfail(1, "message empty");
                st.assistant.add(m("uid", r.user.id, "messageId", (long) st.nextId(), "sender", 1,
                        "messageType", r.i("messageType", 1), "content", r.s("content"),
                        "createAt", System.currentTimeMillis() / 1000, "sendStatus", 0));
            }
            return mok(m("feedback", ""));
        });

        // Chat and assistant images (multipart part "image"), served back under /files/.
        s.on("/misc/upload/image", r -> {
            if (r.user == null) return M_NOT_LOGGED_IN;
            if (r.files.isEmpty()) return mfail(1, "no image");
            return mok(m("url", s.fileUrl(st.saveFile(r.files.get(0), "jpeg"))));
        });

        // ---- message box, feedback, top-up, footprints ----

        // type 0 all, 1 system, 2 transaction; newest first, page from 1; status "0" unread.
        s.on("/v1/usercenter/message", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            int type = r.i("type", 0);
            int size = Math.max(1, r.i("page_size", 10));
            int page = Math.max(1, r.i("page", 1));
            List<Store.Notice> mine = new ArrayList<>();
            for (Store.Notice n : st.notices) if (n.uid == r.user.id && (type == 0 || n.type == type)) mine.add(0, n);
            List<Object> list = new ArrayList<>();
            for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) list.add(notice(mine.get(i)));
            return ok(m("list", list, "pageCount", (mine.size() + size - 1) / size));
        });

        // Opening a message marks it read.
        s.on("/v1/usercenter/message-detail", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            for (Store.Notice n : st.notices) {
                if (n.uid == r.user.id && String.valueOf(n.id).equals(r.s("message_id"))) {
                    n.read = true;
                    return ok(notice(n));
                }
            }
            // Not found is a 404, so the app's detail screen takes its error path.
            return new MockResponse().setResponseCode(404).setHeader("Content-Type", "application/json; charset=utf-8")
                    .setBody(StandInServer.GSON.toJson(fail(404, "no such message")));
        });

        // message_id "0" means every message of the user; data "1" when something changed.
        s.on("/v1/usercenter/mark-read", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            int changed = 0;
            for (Store.Notice n : st.notices) {
                if (n.uid == r.user.id && mine(r, n) && !n.read) {
                    n.read = true;
                    changed++;
                }
            }
            return ok(changed > 0 ? "1" : "0");
        });

        s.on("/v1/usercenter/delete-message", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            boolean removed = st.notices.removeIf(n -> n.uid == r.user.id && mine(r, n));
            return ok(removed ? "1" : "0");
        });

        s.on("/v1/usercenter/feedback", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            if (r.s("content").trim().isEmpty()) return fail(1, "feedback empty");
            st.feedback.add(m("uid", r.user.id, "content", r.s("content"), "time", System.currentTimeMillis() / 1000));
            return ok("1");
        });

        // A top-up order for the typed amount; it stays unpaid, so the balance does not change.
        s.on("/client2/v1/usercenter/top-up", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            float total;
            try {
                total = Float.parseFloat(r.s("total"));
            } catch (NumberFormatException e) {
                return fail(1, "invalid amount");
            }
            if (!(total > 0)) return fail(1, "invalid amount");
            Store.TopUp t = new Store.TopUp();
            t.sn = "T" + System.currentTimeMillis() + st.nextId();
            t.uid = r.user.id;
            t.total = r.s("total");
            t.created = System.currentTimeMillis() / 1000;
            st.topUps.add(t);
            st.addNotice(r.user.id, 2, "充值订单" + t.sn + "已创建，金额" + t.total + "元，等待支付");
            return ok(m("code", 0, "order_sn", t.sn));
        });

        // Footprints: lessons and posts the user opened, newest first, 10 before lastId.
        s.on("/misc/course/visit/list", r -> {
            if (r.user == null) return M_NOT_LOGGED_IN;
            long before = r.l("lastId", 0);
            List<Store.Visit> mine = new ArrayList<>();
            for (Store.Visit v : st.visits) if (v.uid == r.user.id && (before == 0 || v.id < before)) mine.add(0, v);
            List<Object> list = new ArrayList<>();
            int last = (int) before;
            for (int i = 0; i < Math.min(10, mine.size()); i++) {
                Store.Visit v = mine.get(i);
                list.add(footprint(st, v));
                last = v.id;
            }
            return mok(m("list", list, "hasMore", mine.size() > 10, "lastId", last));
        });

        // The older client's footprints (the tabbed Foot*Fragments), from the same visits: type 0
        // all, 1 lessons, 2 posts, 3 special topics (none are kept); newest first, 10 a page from 1.
        s.on("/v2/usercenter/history", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            int type = r.i("type", 0);
            int page = Math.max(1, r.i("page", 1));
            List<Store.Visit> mine = new ArrayList<>();
            for (Store.Visit v : st.visits) if (v.uid == r.user.id && (type == 0 || v.type == type)) mine.add(0, v);
            List<Object> list = new ArrayList<>();
            for (int i = (page - 1) * 10; i < Math.min(mine.size(), page * 10); i++) list.add(footprint(st, mine.get(i)));
            return ok(m("list", list));
        });

        // Opening a lesson or a voting post leaves a footprint (the routes are wrapped, not changed).
        visited(s, "/client2/v2/college/lesson-view", "lesson_id", 1);
        visited(s, "/client2/v2/community/choice-view", "comm_id", 2);
    }
    /** A footprint row: type 1 a lesson, 2 a post (lesson_type "2", its author as description). */
    private static Map<String, Object> footprint(Store st, Store.Visit v) {
        String title = "", description = "", from = "", lessonType = "";
        if (v.type == 1) {
            Store.Lesson l = st.lessons.get(v.targetId);
            if (l != null) {
                title = l.title;
                from = l.from;
                lessonType = l.type;
            }
        } else {
            Store.Post p = st.posts.get(v.targetId);
            if (p != null) {
                title = p.title;
                description = st.nameOf(p.uid);
                lessonType = "2";
            }
        }
        return m("id", String.valueOf(v.targetId), "type", v.type, "lesson_type", lessonType, "title", title,
                "description", description, "from", from, "time", Store.date(v.time, "yyyy-MM-dd HH:mm"),
                "comment_list", new ArrayList<>());
    }

    private static Map<String, Object> notice(Store.Notice n) {
        return m("message_id", String.valueOf(n.id), "type", String.valueOf(n.type), "status", n.read ? "1" : "0",
                "content", n.content, "time", n.time);
    }

    /** message_id "0" picks every message, any other value one message. */
    private static boolean mine(StandInServer.Req r, Store.Notice n) {
        return "0".equals(r.s("message_id")) || String.valueOf(n.id).equals(r.s("message_id"));
    }

    private static void visited(StandInServer s, String path, String idParam, int type) {
        StandInServer.Route route = s.routes.get(path);
        if (route == null) return;
        s.on(path, r -> {
            Object out = route.handle(r);
            Object code = out instanceof Map ? ((Map<?, ?>) out).get("code") : null;
            if (r.user != null && Integer.valueOf(0).equals(code)) {
                int target = r.i(idParam, -1);
                s.store.visits.removeIf(v -> v.uid == r.user.id && v.type == type && v.targetId == target);
                Store.Visit v = new Store.Visit();
                v.id = s.store.nextId();
                v.uid = r.user.id;
                v.type = type;
                v.targetId = target;
                v.time = System.currentTimeMillis() / 1000;
                s.store.visits.add(v);
            }
            return out;
        });
    }
}
