// Part of the stand-in for the app's API and socket servers (not rebuilt): seeds for live
// classes and live rooms beyond StandInServer's own.
package standin;

import java.util.Map;

public final class ClassSeeds {

    private ClassSeeds() {
    }

    /**
     * The class counsellor's answer (contentType 1 text, 3 audio url with "?x=seconds") to an
     * earlier message of the class, given by its courseLiveId; handed to the sockets in the room.
     */
    public static void seedReply(StandInServer s, int courseId, int contentType, String content, long replyId) {
        synchronized (s.store) {
            Store.Course c = s.store.courses.get(courseId);
            Map<String, Object> msg = ApiLearn.addLiveMessage(s.store, c, c.counselorId, contentType, content, replyId);
            s.socket.pushRoom(courseId, null, ApiLearn.liveView(s, msg, -1));
        }
    }

    /** The courseLiveId of the class's message with this content (0 if none). */
    public static long messageId(StandInServer s, int courseId, String content) {
        synchronized (s.store) {
            for (Map<String, Object> msg : s.store.courses.get(courseId).messages) {
                if (content.equals(msg.get("content"))) return (Long) msg.get("courseLiveId");
            }
            return 0;
        }
    }

    /** Whether the class holds a message with this content from this user (by phone). */
    public static boolean hasMessage(StandInServer s, int courseId, String phone, String content) {
        synchronized (s.store) {
            int uid = s.store.userByPhone(phone).id;
            for (Map<String, Object> msg : s.store.courses.get(courseId).messages) {
                if (content.equals(msg.get("content")) && ((Integer) msg.get("userId")) == uid) return true;
            }
            return false;
        }
    }

    /** Adds a gift the live rooms offer and returns its tip_id; img is its image without ".png". */
    public static String seedGift(StandInServer s, String title, String img) {
        synchronized (s.store) {
            String id = String.valueOf(s.store.nextId());
            s.store.gifts.put(id, StandInServer.m("title", title, "img", img));
            return id;
        }
    }

    /** How many gifts were given in this live room. */
    public static int tipsGiven(StandInServer s, String liveId) {
        synchronized (s.store) {
            int n = 0;
            for (Map<String, Object> t : s.store.tips) if (liveId.equals(t.get("live_id"))) n++;
            return n;
        }
    }

    /**
     * Adds a live of the counsellor for the live lists and returns its live_id: status "0" on air,
     * "1" to come, "2" recorded; start in epoch seconds; seconds its length.
     */
    public static int seedLive(StandInServer s, int counselorId, String title, String status, long start, int seconds) {
        synchronized (s.store) {
            Store.Live l = new Store.Live();
            l.id = s.store.nextId();
            l.counselorId = counselorId;
            l.title = title;
            l.status = status;
            l.start = start;
            l.seconds = seconds;
            s.store.lives.put(l.id, l);
            return l.id;
        }
    }

    /** The user (by phone) follows the counsellor, as following from a class does. */
    public static void follow(StandInServer s, String phone, int counselorId) {
        synchronized (s.store) {
            s.store.userByPhone(phone).follows.add(counselorId);
        }
    }
}
