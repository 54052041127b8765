// Stand-in for the app's API and socket servers (not rebuilt): the in-memory store behind
// StandInServer (users and tokens, counsellors, classes, lessons, posts, comments, votes,
// collections, conversations and messages, orders). Everything starts empty.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {

    static final class User {
        int id;
        String phone, password = "", token, nickname = "", avatar = "", sex = "0", birthday = "", city = "";
        String roleChoose = "0", channel = "1", payPassword = "", oauthUid = "", focus = "", entrance = "0";
        String survey;
        float money;
        int radish, major;
        final Set<Integer> follows = new HashSet<>();
        final Set<Integer> electives = new HashSet<>();
        final Set<Integer> bound = new LinkedHashSet<>(), dismissed = new HashSet<>();
    }

    static final class Counselor {
        int id, price, rank, sex = 1, age;
        String name, intro = "", avatar = "", birthday = "", channel = "1";
        boolean online;
        final List<String> advantages = new ArrayList<>();
    }

    /** A live class ("course" in the misc API). */
    static final class Course {
        int id, tagId, counselorId, status, viewNum;
        String title, description = "", img = "", code;
        long liveTime;
        final Set<Integer> collects = new HashSet<>(), reminds = new HashSet<>(), forbidden = new HashSet<>();
        final List<Map<String, Object>> messages = new ArrayList<>();
    }

    /** A college lesson. */
    static final class Lesson {
        int id, views, elective, tab;
        String title, type, from, content, image = "";
        final Set<Integer> done = new HashSet<>();
    }

    static final class Post {
        int id, uid;
        String title, image = "";
        long created;
        final List<String> options = new ArrayList<>();
        final Map<Integer, Integer> votes = new HashMap<>();
        final Set<Integer> loves = new HashSet<>();
    }

    static final class Comment {
        int id, postId, lessonId, uid;
        String content;
        long created;
        final Set<Integer> loves = new HashSet<>();
    }

    /** A collection: kind "lesson", "course" or "post". */
    static final class Collect {
        int id, uid, targetId;
        String kind;
        long time;
    }

    /** A call order between a user and a counsellor. Nothing is ever paid here. */
    static final class Order {
        String sn;
        int uid, counselorId, channelType, duration;
        float price;
        long created;
        boolean ended, cancelled;
        Map<String, String> evaluation, complaint;
        Map<String, Object> suggestion;
    }

    static final class Conversation {
        long id;
        int userId, counselorId;
        long seq, updateAt;
    }

    static final class Message {
        long id, conversationId, seqId, createAt;
        int userId, type;
        String content;
        final Set<Integer> readBy = new HashSet<>();
    }

    static final class Version {
        int versioncode, forceupdate;
        String versionname = "", filename = "", message = "";
    }

    private int ids;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, User> usersByToken = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, User> guests = new HashMap<>();
    final Map<Integer, Counselor> counselors = new LinkedHashMap<>();
    final Map<Integer, String> classTags = new LinkedHashMap<>();
    final Map<Integer, Course> courses = new LinkedHashMap<>();
    final Map<Integer, Lesson> lessons = new LinkedHashMap<>();
    final Map<Integer, String> electives = new LinkedHashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final List<Collect> collects = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<Long, Conversation> conversations = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<Map<String, Object>> assistant = new ArrayList<>();
    final Map<String, Map<String, Object>> qrcodes = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    Version version = new Version();

    /** Keeps an uploaded file and returns its path under the server, e.g. "files/12.jpg". */
    String saveFile(byte[] bytes, String ext) {
        String path = "files/" + nextId() + "." + ext;
        files.put(path, bytes);
        return path;
    }

    int nextId() {
        return ++ids;
    }

    /** Stores a new comment by this user; the caller ties it to its post or lesson. */
    Comment addComment(int uid, String content) {
        Comment c = new Comment();
        c.id = nextId();
        c.uid = uid;
        c.content = content;
        c.created = System.currentTimeMillis() / 1000;
        comments.put(c.id, c);
        return c;
    }

    User newUser(String phone) {
        User u = new User();
        u.id = nextId();
        u.phone = phone;
        u.token = UUID.randomUUID().toString().replace("-", "");
        users.put(u.id, u);
        usersByToken.put(u.token, u);
        return u;
    }

    User userByPhone(String phone) {
        for (User u : users.values()) if (u.phone != null && u.phone.equals(phone)) return u;
        return null;
    }

    Order newOrder(User u, int counselorId, int channelType) {
        Order o = new Order();
        o.sn = String.valueOf(System.currentTimeMillis()) + nextId();
        o.uid = u.id;
        o.counselorId = counselorId;
        o.channelType = channelType;
        Counselor c = counselors.get(counselorId);
        o.price = c == null ? 0 : c.price;
        o.created = System.currentTimeMillis() / 1000;
        orders.put(o.sn, o);
        return o;
    }

    Collect collectOf(int uid, String kind, int targetId) {
        for (Collect c : collects) if (c.uid == uid && c.kind.equals(kind) && c.targetId == targetId) return c;
        return null;
    }

    /** Toggles a collection; returns 1 when now collected, 0 when removed. */
    int toggleCollect(int uid, String kind, int targetId) {
        Collect c = collectOf(uid, kind, targetId);
        if (c != null) {
            collects.remove(c);
            return 0;
        }
        c = new Collect();
        c.id = nextId();
        c.uid = uid;
        c.kind = kind;
        c.targetId = targetId;
        c.time = System.currentTimeMillis() / 1000;
        collects.add(c);
        return 1;
    }

    Conversation conversation(int userId, int counselorId) {
        for (Conversation c : conversations.values()) if (c.userId == userId && c.counselorId == counselorId) return c;
        Conversation c = new Conversation();
        c.id = nextId();
        c.userId = userId;
        c.counselorId = counselorId;
        c.updateAt = System.currentTimeMillis() / 1000;
        conversations.put(c.id, c);
        return c;
    }

    /** Display name and avatar of a conversation member (a user or a counsellor). */
    String nameOf(int id) {
        User u = users.get(id);
        if (u != null) return !u.nickname.isEmpty() ? u.nickname : u.phone == null ? "" : u.phone;
        Counselor c = counselors.get(id);
        return c == null ? "" : c.name;
    }

    String avatarOf(int id) {
        User u = users.get(id);
        if (u != null) return u.avatar;
        Counselor c = counselors.get(id);
        return c == null ? "" : c.avatar;
    }

    static String date(long seconds, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
    }

    // ---- organisation accounts (their logins answer is_org 1) ----
    final Set<Integer> orgUsers = new HashSet<>();

    // ---- community post types ----

    /** Post type by post id: 1 PK, 2 choice, 3 topic (set by add-choice and seedPost(type...)). */
    final Map<Integer, Integer> postTypes = new HashMap<>();

    /** A post's type; a post seeded without one is a topic with no options, a PK with two, else a choice. */
    int typeOf(Post p) {
        Integer t = postTypes.get(p.id);
        if (t != null) return t;
        return p.options.isEmpty() ? 3 : p.options.size() == 2 ? 1 : 2;
    }

    // ---- personal centre ----

    /** A notice in the user's message box: type 1 system, 2 transaction. */
    static final class Notice {
        int id, uid, type;
        String content;
        long time;
        boolean read;
    }

    /** A lesson (type 1) or post (type 2) the user opened, for the footprint list. */
    static final class Visit {
        int id, uid, type, targetId;
        long time;
    }

    /** A top-up order; never paid here. */
    static final class TopUp {
        String sn, total;
        int uid;
        long created;
    }

    final List<Notice> notices = new ArrayList<>();
    final List<Visit> visits = new ArrayList<>();
    final List<TopUp> topUps = new ArrayList<>();
    final List<Map<String, Object>> feedback = new ArrayList<>();

    Notice addNotice(int uid, int type, String content) {
        Notice n = new Notice();
        n.id = nextId();
        n.uid = uid;
        n.type = type;
        n.content = content;
        n.time = System.currentTimeMillis() / 1000;
        notices.add(n);
        return n;
    }

    // ---- the live rooms' gifts ----

    /** Gifts a live room offers, by tip_id (title, img: an image url without ".png"). */
    final Map<String, Map<String, Object>> gifts = new LinkedHashMap<>();
    /** Gifts given: live_id, tip_id and the giver's user id. */
    final List<Map<String, Object>> tips = new ArrayList<>();

    // ---- the live lists (live.ClassFragment, live.AttentionFragment) ----

    /** A live of a counsellor: status "0" on air, "1" to come (reminders), "2" recorded. */
    static final class Live {
        int id, counselorId, looks, seconds;
        String title, intro = "", banner = "", status;
        long start;
        final Set<Integer> reminds = new HashSet<>();
    }

    final Map<Integer, Live> lives = new LinkedHashMap<>();
    /** The chat-room (JMessage) password of each user, made on first use. */
    final Map<Integer, String> imPasswords = new HashMap<>();
}
