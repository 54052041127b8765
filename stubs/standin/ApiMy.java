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

final class ApiMy {

    private ApiMy() {
    }

    static void add(StandInServer s) {
        Store st = s.store;

        // type 1: collected lessons, type 2: collected posts; newest first, 10 from offset.
        s.on("/client2/v2/usercenter/collection", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            String kind = r.i("type", 1) == 2 ? "post" : "lesson";
            List<Store.Collect> mine = new ArrayList<>();
            for (Store.Collect c : st.collects) if (c.uid == r.user.id && kind.equals(c.kind)) mine.add(0, c);
            int offset = Math.max(0, r.i("offset", 0));
            List<Object> list = new ArrayList<>();
            for (int i = offset; i < Math.min(mine.size(), offset + 10); i++) {
                Store.Collect c = mine.get(i);
                String title = "", from = "", lessonType = "";
                if ("lesson".equals(kind)) {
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
                    }
                }
                list.add(m("collect_id", String.valueOf(c.id), "id", String.valueOf(c.targetId),
                        "type", String.valueOf(r.i("type", 1)), "lesson_type", lessonType, "channel", "",
                        "title", title, "from", from, "add_time", Store.date(c.time, "yyyy-MM-dd")));
            }
            return ok(m("list", list));
        });

        s.on("/client2/v2/usercenter/delete-collect", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            int id = r.i("collect_id", -1);
            if (!st.collects.removeIf(c -> c.id == id && c.uid == r.user.id)) return fail(1, "no such collection");
            return ok(null);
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
    }
}
