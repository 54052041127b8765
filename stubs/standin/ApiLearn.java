// Stand-in for the app's API and socket servers (not rebuilt): learning routes of StandInServer:
// live classes (tags, class lists, detail, playback, collect, remind, follow the counsellor, the
// command brief) and the college (lessons, lesson detail, collect, electives, credits).
package standin;

import static standin.StandInServer.M_NOT_LOGGED_IN;
import static standin.StandInServer.NOT_LOGGED_IN;
import static standin.StandInServer.fail;
import static standin.StandInServer.m;
import static standin.StandInServer.mfail;
import static standin.StandInServer.mok;
import static standin.StandInServer.num;
import static standin.StandInServer.ok;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ApiLearn {

    /** How many electives a student may choose (credits are not tracked here). */
    static final int ELECTIVE_ALLOWANCE = 2;

    private ApiLearn() {
    }

    static void add(StandInServer s) {
        Store st = s.store;

        // ---- live classes (misc API) ----

        s.on("/misc/course/tag/list", r -> {
            List<Object> tags = new ArrayList<>();
            for (Map.Entry<Integer, String> e : st.classTags.entrySet()) tags.add(m("tagId", e.getKey(), "tagName", e.getValue()));
            return mok(tags);
        });

        // Classes of one tag (type), newest first, 10 per page after the lastId cursor.
        s.on("/misc/course/user/list", r -> {
            if (r.user == null) return M_NOT_LOGGED_IN;
            int tag = r.i("type", 0);
            long after = r.l("lastId", 0);
            List<Store.Course> found = new ArrayList<>();
            for (Store.Course c : st.courses.values()) if ((tag == 0 || c.tagId == tag) && (after == 0 || c.id < after)) found.add(c);
            found.sort(Comparator.comparingInt((Store.Course c) -> -c.id));
            List<Object> list = new ArrayList<>();
            long last = after;
            for (int i = 0; i < Math.min(10, found.size()); i++) {
                Store.Course c = found.get(i);
                Store.Counselor t = st.counselors.get(c.counselorId);
                list.add(m("courseId", c.id, "title", c.title, "description", c.description,
                        "nickname", t == null ? "" : t.name, "avatar", t == null ? "" : s.fileUrl(t.avatar),
                        "img", s.fileUrl(c.img), "viewNum", c.viewNum, "liveTime", c.liveTime, "status", c.status,
                        "isRemind", c.reminds.contains(r.user.id) ? 1 : 0,
                        "isCollect", st.collectOf(r.user.id, "course", c.id) == null ? 0 : 1, "isOldData", 0));
                last = c.id;
            }
            return mok(m("selfId", (long) r.user.id, "hasMore", found.size() > 10, "lastId", last,
                    "list", list, "oldList", new ArrayList<>()));
        });

        // Lives of the retired live module: none are kept.
        s.on("/client2/v2/live/live-view", r -> fail(1, "this live no longer exists"));

        // The live room (MyPlayActivity): its gift list and giving a gift.
        s.on("/v2/live/tip", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> e : st.gifts.entrySet()) {
                list.add(m("tip_id", e.getKey(), "title", e.getValue().get("title"), "img", s.fileUrl((String) e.getValue().get("img"))));
            }
            return ok(list);
        });
        s.on("/v2/live/give-tip", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            if (!st.gifts.containsKey(r.s("tip_id"))) return fail(1, "no such gift");
            st.tips.add(m("live_id", r.s("live_id"), "tip_id", r.s("tip_id"), "uid", r.user.id));
            return num(1);
        });

        // The live lists: live.ClassFragment asks type 0 (every live), live.AttentionFragment
        // type 1 (lives of the counsellors the user follows; none for a guest). Signed in through
        // /v2/live/, as a guest through /v2/site/; newest first, LIVE_PAGE a page.
        s.on("/v2/live/live-list", r -> r.user == null ? NOT_LOGGED_IN : liveList(s, r));
        s.on("/v2/site/live-list", r -> liveList(s, r));

        // A reminder for a live to come; answers "1" once set.
        s.on("/v2/live/remind", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Live l = st.lives.get(r.i("live_id", -1));
            if (l == null) return fail(1, "no such live");
            if (!"1".equals(l.status)) return fail(1, "this live has already begun");
            l.reminds.add(r.user.id);
            return num(1);
        });

        // Entering a live on air or recorded: its room (stream, chat room, share page, gifts given).
        s.on("/v2/live/live-view", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Live l = st.lives.get(r.i("live_id", -1));
            if (l == null) return fail(1, "this live no longer exists");
            if ("1".equals(l.status)) return fail(1, "this live has not begun");
            l.looks++;
            int given = 0;
            for (Map<String, Object> t : st.tips) if (String.valueOf(l.id).equals(t.get("live_id"))) given++;
            return ok(m("info", m("live_id", String.valueOf(l.id), "counselor_id", String.valueOf(l.counselorId),
                    "group_id", String.valueOf(l.id), "rtmp", "rtmp" + s.base.substring(s.base.indexOf(':')) + "/live/" + l.id,
                    "share", s.fileUrl("live/" + l.id), "giftTotal", String.valueOf(given))));
        });

        s.on("/misc/course/user/detail", r -> {
            if (r.user == null) return M_NOT_LOGGED_IN;
            Store.Course c = st.courses.get(r.i("id", -1));
            if (c == null) return mfail(1, "no such class");
            Store.Counselor t = st.counselors.get(c.counselorId);
            List<Object> audio = new ArrayList<>();
            for (Map<String, Object> msg : c.messages) {
                if ((Integer) msg.get("contentType") == 3 && (Integer) msg.get("userId") == c.counselorId) {
                    audio.add(m("content", msg.get("content"), "second", seconds((String) msg.get("content"))));
                }
            }
            Map<String, Object> teacher = t == null ? null : m("counselorId", String.valueOf(t.id), "nickname", t.name,
                    "avatar", s.fileUrl(t.avatar), "sex", t.sex, "age", t.age, "intro", t.intro,
                    "advantages", t.advantages, "channel", t.channel, "isFollow", r.user.follows.contains(t.id) ? 1 : 0,
                    "rank", t.rank, "recordtime", ApiConsult.callSeconds(st, t.id));
            return mok(m("title", c.title, "description", c.description, "img", s.fileUrl(c.img), "status", c.status,
                    "liveTime", c.liveTime, "viewNum", c.viewNum,
                    "isCollect", st.collectOf(r.user.id, "course", c.id) == null ? 0 : 1,
                    "audioList", audio, "counselorInfo", teacher));
        });

        // Recorded class messages, oldest first after the lastId cursor.
        s.on("/misc/course/user/playback", r -> {
            if (r.user == null) return M_NOT_LOGGED_IN;
            Store.Course c = st.courses.get(r.i("courseId", -1));
            if (c == null) return mfail(1, "no such class");
            int size = Math.max(1, r.i("pageSize", 10));
            List<Map<String, Object>> page = livePage(c, r.l("lastId", 0), true, size + 1);
            List<Object> list = new ArrayList<>();
            long last = r.l("lastId", 0);
            for (int i = 0; i < Math.min(size, page.size()); i++) {
                list.add(liveView(s, page.get(i), r.user.id));
                last = (Long) page.get(i).get("courseLiveId");
            }
            return mok(m("courseId", c.id, "selfUserId", (long) r.user.id, "lastId", last, "hasMore", page.size() > size,
                    "list", list, "listCount", c.messages.size()));
        });

        s.on("/misc/course/collect", r -> {
            if (r.user == null) return M_NOT_LOGGED_IN;
            Store.Course c = st.courses.get(r.i("id", -1));
            if (c == null) return mfail(1, "no such class");
            return mok(m("isCollect", st.toggleCollect(r.user.id, "course", c.id)));
        });

        s.on("/misc/course/collect/list", r -> {
            if (r.user == null) return M_NOT_LOGGED_IN;
            long after = r.l("lastId", 0);
            List<Store.Collect> mine = new ArrayList<>();
            for (Store.Collect c : st.collects) {
                if (c.uid == r.user.id && "course".equals(c.kind) && st.courses.containsKey(c.targetId) && (after == 0 || c.id < after)) mine.add(0, c);
            }
            List<Object> list = new ArrayList<>();
            long last = after;
            for (int i = 0; i < Math.min(10, mine.size()); i++) {
                Store.Course c = st.courses.get(mine.get(i).targetId);
                list.add(m("courseId", c.id, "title", c.title, "description", c.description, "img", s.fileUrl(c.img),
                        "viewNum", c.viewNum, "createAt", mine.get(i).time, "status", c.status, "isCollect", 1));
                last = mine.get(i).id;
            }
            return mok(m("hasMore", mine.size() > 10, "lastId", last, "selfId", (long) r.user.id, "list", list));
        });

        s.on("/misc/course/remind", r -> {
            if (r.user == null) return M_NOT_LOGGED_IN;
            Store.Course c = st.courses.get(r.i("courseId", -1));
            if (c == null) return mfail(1, "no such class");
            if (r.i("isRemind", 0) == 1) c.reminds.add(r.user.id);
            else c.reminds.remove(r.user.id);
            return mok(m("result", c.reminds.contains(r.user.id) ? 1 : 0));
        });

        s.on("/misc/course/follow", r -> {
            if (r.user == null) return M_NOT_LOGGED_IN;
            int id = r.i("counselorId", -1);
            if (!st.counselors.containsKey(id)) return mfail(1, "no such counsellor");
            if (r.i("isFollow", 0) == 1) r.user.follows.add(id);
            else r.user.follows.remove(id);
            return mok(m("result", r.user.follows.contains(id) ? 1 : 0));
        });

        s.on("/misc/course/follow/list", r -> {
            if (r.user == null) return M_NOT_LOGGED_IN;
            long after = r.l("lastId", 0);
            List<Object> list = new ArrayList<>();
            int last = 0;
            boolean more = false;
            for (int id : r.user.follows) {
                if (after != 0 && id <= after) continue;
                if (list.size() == 10) {
                    more = true;
                    break;
                }
                Store.Counselor t = st.counselors.get(id);
                list.add(m("counselorId", String.valueOf(t.id), "nickname", t.name, "avatar", s.fileUrl(t.avatar),
                        "sex", t.sex, "age", t.age, "intro", t.intro, "advantages", t.advantages, "channel", t.channel,
                        "isFollow", 1, "rank", t.rank, "recordtime", ApiConsult.callSeconds(st, t.id)));
                last = id;
            }
            return mok(m("list", list, "hasMore", more, "lastId", last));
        });

        // The command shared for a class is its id (a seeded command code works too).
        s.on("/misc/course/user/brief", r -> {
            String code = r.s("courseId").trim();
            Store.Course found = null;
            for (Store.Course c : st.courses.values()) {
                if (String.valueOf(c.id).equals(code) || code.equals(c.code)) found = c;
            }
            if (found == null) return mfail(1, "no class for this command");
            Store.Counselor t = st.counselors.get(found.counselorId);
            return mok(m("courseId", found.id, "courseTitle", found.title, "courseImg", s.fileUrl(found.img),
                    "courseStatus", found.status, "nickname", t == null ? "" : t.name, "counselorId", found.counselorId));
        });

        // ---- college ----

        // type: tab 0 all, 1 the major and the chosen electives (177 when none is chosen), 2 the
        // business school.
        // filter: 0 smart, 1 hot, 2 new; form: 0 any, 1 articles, 2 media.
        StandInServer.Route courseList = r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            int tab = r.i("type", 0), form = r.i("form", 0);
            if (tab == 1 && r.user.electives.isEmpty() && r.user.major == 0) return fail(177, "no course chosen yet");
            List<Store.Lesson> found = new ArrayList<>();
            for (Store.Lesson l : st.lessons.values()) {
                if (tab == 1 && !r.user.electives.contains(l.elective) && (l.elective == 0 || l.elective != r.user.major)) continue;
                if (tab == 2 && l.tab != 2) continue;
                if (form != 0 && !String.valueOf(form).equals(l.type)) continue;
                found.add(l);
            }
            if (r.i("filter", 0) == 1) found.sort(Comparator.comparingInt((Store.Lesson l) -> -l.views));
            else found.sort(Comparator.comparingInt((Store.Lesson l) -> -l.id));
            int page = Math.max(1, r.i("page", 1)), size = 10;
            List<Object> list = new ArrayList<>();
            for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
                Store.Lesson l = found.get(i);
                list.add(m("pro_id", String.valueOf(l.elective), "comment", "0", "image", s.fileUrl(l.image),
                        "is_do", l.done.contains(r.user.id) ? "1" : "0", "title", l.title, "lesson_id", String.valueOf(l.id),
                        "lesson_type", l.type, "love", 0, "from", l.from, "homework_type", "0", "views", l.views));
            }
            return ok(m("list", list, "pageCount", (found.size() + size - 1) / size));
        };
        s.on("/client2/v2/college/course-list", courseList);
        // The older college tabs (NewCollegeMainFragment's) ask for the same lists under this path.
        s.on("/v2/college/course-list", courseList);

        s.on("/client2/v2/college/lesson-view", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Lesson l = st.lessons.get(r.i("lesson_id", -1));
            if (l == null) return fail(1, "no such lesson");
            l.views++;
            return ok(m("title", l.title, "source", l.from,
                    "is_collect", st.collectOf(r.user.id, "lesson", l.id) == null ? "0" : "1",
                    "share_title", l.title, "share_image", s.fileUrl(l.image), "share_url", "",
                    "content", m("video", "2".equals(l.type) ? l.content : "", "img", s.fileUrl(l.image),
                            "text", "2".equals(l.type) ? "" : l.content)));
        });

        // A lesson's comments (the bundled content.html), newest first; only the writer deletes one.
        s.on("/client2/v2/college/comment-list", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Lesson l = st.lessons.get(r.i("lesson_id", -1));
            if (l == null) return fail(1, "no such lesson");
            List<Object> list = new ArrayList<>();
            for (Store.Comment c : st.comments.values()) {
                if (c.lessonId != l.id) continue;
                list.add(0, m("comment_id", String.valueOf(c.id), "username", st.nameOf(c.uid), "content", c.content,
                        "is_mine", c.uid == r.user.id ? "1" : "0"));
            }
            return ok(m("list", list));
        });

        s.on("/client2/v2/college/add-comment", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Lesson l = st.lessons.get(r.i("lesson_id", -1));
            if (l == null) return fail(1, "no such lesson");
            if (r.s("content").trim().isEmpty()) return fail(1, "comment empty");
            st.addComment(r.user.id, r.s("content")).lessonId = l.id;
            return ok(null);
        });

        s.on("/client2/v2/college/del-comment", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Comment c = st.comments.get(r.i("comment_id", -1));
            if (c == null || c.lessonId == 0) return fail(1, "this comment was deleted");
            if (c.uid != r.user.id) return fail(1, "not your comment");
            st.comments.remove(c.id);
            return ok(null);
        });

        // The majors on offer are the electives (the bundled major.html); the chosen one joins the
        // major tab of course-list and the record's "pro".
        s.on("/client2/v2/college/major-list", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            List<Object> list = new ArrayList<>();
            for (Map.Entry<Integer, String> e : st.electives.entrySet()) {
                list.add(m("pro_id", String.valueOf(e.getKey()), "pro_name", e.getValue(),
                        "is_select", e.getKey() == r.user.major ? "1" : "0"));
            }
            return ok(m("list", list));
        });

        s.on("/client2/v2/college/change-major", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            int id = r.i("pro_id", -1);
            if (!st.electives.containsKey(id)) return fail(1, "unknown major");
            r.user.major = id;
            return ok(null);
        });

        // Entering the college (the bundled apply.html); the token check's is_entrance follows.
        s.on("/client2/v2/college/entrance", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            r.user.entrance = "1";
            return ok(null);
        });

        s.on("/client2/v2/college/collect", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Lesson l = st.lessons.get(r.i("lesson_id", -1));
            if (l == null) return fail(1, "no such lesson");
            return num(st.toggleCollect(r.user.id, "lesson", l.id));
        });

        s.on("/client2/v2/college/get-elective-list", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            List<Object> list = new ArrayList<>();
            for (Map.Entry<Integer, String> e : st.electives.entrySet()) {
                String sel = r.user.electives.contains(e.getKey()) ? "1" : "0";
                list.add(m("elective_id", String.valueOf(e.getKey()), "elective_name", e.getValue(), "intro", "",
                        "is_select", sel, "old_select", sel));
            }
            return ok(m("list", list, "number", Math.max(0, ELECTIVE_ALLOWANCE - r.user.electives.size())));
        });

        s.on("/client2/v2/college/choose-elective", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            List<Integer> chosen = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : r.lists.entrySet()) {
                if (!e.getKey().startsWith("elective_id")) continue;
                for (String v : e.getValue()) {
                    try {
                        chosen.add(Integer.parseInt(v.trim()));
                    } catch (NumberFormatException ignored) {
                        return fail(1, "unknown elective");
                    }
                }
            }
            for (int id : chosen) if (!st.electives.containsKey(id)) return fail(1, "unknown elective");
            chosen.removeAll(r.user.electives);
            if (chosen.size() > ELECTIVE_ALLOWANCE - r.user.electives.size()) return fail(1, "too many electives");
            r.user.electives.addAll(chosen);
            return ok(null);
        });

        // Credits: none are earned here (homework is not kept), so every score is 0.
        s.on("/client2/v2/college/score", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            List<Object> ele = new ArrayList<>();
            for (int id : r.user.electives) {
                ele.add(m("elective_id", String.valueOf(id), "elective_name", st.electives.get(id), "elective_score", "0"));
            }
            return ok(m("user", m("nickname", r.user.nickname, "avatar", s.fileUrl(r.user.avatar)),
                    "college", m("info", m("score", "0", "tips", ""), "ele", ele,
                            "pro", m("pro_id", r.user.major == 0 ? "" : String.valueOf(r.user.major),
                                    "pro_name", st.electives.getOrDefault(r.user.major, ""), "pro_score", "0", "level", ""))));
        });
    }

    /** Stores a class message and returns it. */
    static Map<String, Object> addLiveMessage(Store st, Store.Course c, int from, int type, String content, long replyId) {
        Map<String, Object> reply = null;
        for (Map<String, Object> msg : c.messages) if (replyId != 0 && (Long) msg.get("courseLiveId") == replyId) reply = msg;
        Map<String, Object> msg = m("courseId", c.id, "courseLiveId", (long) st.nextId(), "userId", from,
                "nickname", st.nameOf(from), "avatar", st.avatarOf(from), "contentType", type, "content", content,
                "replyId", reply == null ? 0L : replyId, "replyNickname", reply == null ? "" : reply.get("nickname"),
                "replyContent", reply == null ? "" : reply.get("content"),
                "replyContentType", reply == null ? 0 : reply.get("contentType"),
                "createAt", System.currentTimeMillis() / 1000);
        c.messages.add(msg);
        return msg;
    }

    /** A class message as one reader sees it (sender: whether the reader wrote it). */
    static Map<String, Object> liveView(StandInServer s, Map<String, Object> msg, int self) {
        Map<String, Object> out = new LinkedHashMap<>(msg);
        out.put("userId", ((Integer) msg.get("userId")).longValue());
        out.put("avatar", s.fileUrl((String) msg.get("avatar")));
        out.put("sender", ((Integer) msg.get("userId")) == self);
        if ((Integer) msg.get("contentType") == 3) out.put("audioSeconds", seconds((String) msg.get("content")));
        return out;
    }

    /** Up to limit messages after (forward) or before the cursor, nearest first. */
    static List<Map<String, Object>> livePage(Store.Course c, long cursor, boolean forward, int limit) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Map<String, Object>> all = new ArrayList<>(c.messages);
        if (!forward) java.util.Collections.reverse(all);
        for (Map<String, Object> msg : all) {
            long id = (Long) msg.get("courseLiveId");
            if (cursor != 0 && (forward ? id <= cursor : id >= cursor)) continue;
            out.add(msg);
            if (out.size() == limit) break;
        }
        return out;
    }

    /** Audio length carried in the url's "?x=" suffix, e.g. "a.mp3?x=62.5" gives 62.5. */
    static float seconds(String url) {
        int i = url == null ? -1 : url.indexOf("?x=");
        if (i < 0) return 0;
        try {
            return Float.parseFloat(url.substring(i + 3));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- the live lists ----

    static final int LIVE_PAGE = 10;

    /** One page of the live list (see the /v2/live/live-list route), with the user's chat-room account. */
    static Map<String, Object> liveList(StandInServer s, StandInServer.Req r) {
        Store st = s.store;
        int type = r.i("type", 0);
        List<Store.Live> found = new ArrayList<>();
        for (Store.Live l : st.lives.values()) {
            if (type == 1 && (r.user == null || !r.user.follows.contains(l.counselorId))) continue;
            found.add(l);
        }
        found.sort(Comparator.comparingLong((Store.Live l) -> -l.start));
        int page = Math.max(1, r.i("page", 1));
        List<Object> list = new ArrayList<>();
        for (int i = (page - 1) * LIVE_PAGE; i < Math.min(found.size(), page * LIVE_PAGE); i++) {
            Store.Live l = found.get(i);
            Store.Counselor t = st.counselors.get(l.counselorId);
            list.add(m("live_id", String.valueOf(l.id), "title", l.title, "intro", l.intro,
                    "nickname", t == null ? "" : t.name, "avatar", t == null ? "" : s.fileUrl(t.avatar),
                    "banner", s.fileUrl(l.banner), "looks", String.valueOf(l.looks), "classTime", String.valueOf(l.seconds),
                    "created_at", String.valueOf(l.start), "status", l.status,
                    "is_remind", r.user != null && l.reminds.contains(r.user.id) ? "1" : "0", "is_audio", "0",
                    "select_video_url", "2".equals(l.status) ? s.fileUrl("lives/" + l.id + ".mp4") : ""));
        }
        Map<String, Object> userinfo = null;
        if (r.user != null) {
            String pw = st.imPasswords.computeIfAbsent(r.user.id, k -> java.util.UUID.randomUUID().toString());
            userinfo = m("username", "u" + r.user.id, "password", pw);
        }
        return ok(m("list", list, "pageCount", (found.size() + LIVE_PAGE - 1) / LIVE_PAGE, "userinfo", userinfo));
    }
}
