// Stand-in for the app's API and socket servers (not rebuilt): counselling routes of
// StandInServer (counsellor list and search, orders of calls, which are never paid here,
// ratings, complaints, advice, the focus test, text-chat conversations).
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
import java.util.List;
import java.util.Map;

final class ApiConsult {

    private ApiConsult() {
    }

    static void add(StandInServer s) {
        Store st = s.store;

        StandInServer.Route search = r -> {
            if ("/client2/v2/counseling/search".equals(r.path) && r.user == null) return NOT_LOGGED_IN;
            String name = r.s("username").trim();
            List<Store.Counselor> found = new ArrayList<>();
            for (Store.Counselor c : st.counselors.values()) if (name.isEmpty() || c.name.contains(name)) found.add(c);
            // type 1 sorts by ratings, type 2 by calls, 0 puts online counsellors first.
            int type = r.i("type", 0);
            if (type == 1) found.sort(Comparator.comparingInt((Store.Counselor c) -> -ratings(st, c.id)));
            else if (type == 2) found.sort(Comparator.comparingInt((Store.Counselor c) -> -calls(st, c.id)));
            else found.sort(Comparator.comparingInt((Store.Counselor c) -> c.online ? 0 : 1));
            int page = Math.max(1, r.i("page", 1)), size = Math.max(1, r.i("page_size", 10));
            List<Object> list = new ArrayList<>();
            for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) list.add(counselor(s, found.get(i)));
            return ok(m("list", list, "pageCount", (found.size() + size - 1) / size,
                    "isTest", r.user != null && r.user.survey == null ? "UNFINISHED" : "FINISHED"));
        };
        s.on("/client2/v2/counseling/search", search);
        s.on("/client2/v2/site/search", search);

        // Open orders: check "1" with the latest ended call still to pay.
        s.on("/client2/v1/counseling/check-order", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Order o = unpaid(st, r.user);
            if (o == null) return ok(m("check", "0"));
            Map<String, Object> out = order(st, o);
            out.put("check", "1");
            return ok(out);
        });

        // Call without login: the device gets a temporary account; check 1 asks for a login
        // because that device still has a call to pay.
        s.on("/client2/v2/site/check-order", r -> {
            String device = r.s("tempid");
            if (device.isEmpty()) return fail(1, "device id missing");
            Store.User guest = st.guests.get(device);
            if (guest == null) {
                guest = st.newUser(null);
                st.guests.put(device, guest);
            }
            return ok(m("check", unpaid(st, guest) == null ? 0 : 1, "token", guest.token));
        });

        s.on("/client2/v1/counseling/check-focus", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            return num(r.user.focus.isEmpty() ? 1 : 0);
        });
        s.on("/client2/v1/counseling/save-focus", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            r.user.focus = r.s("focus");
            return num(1);
        });
        s.on("/client2/v1/site/temp-focus", r -> {
            Store.User guest = st.guests.get(r.s("tempid"));
            if (guest == null) return fail(1, "unknown device");
            guest.focus = r.s("focus");
            return num(1);
        });

        s.on("/client2/v2/counseling/sumbit-survey", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            if (r.s("answer").isEmpty()) return fail(1, "no answers");
            r.user.survey = r.s("answer");
            return ok(null);
        });

        s.on("/client2/v2/counseling/get-callinfo", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Order o = st.orders.get(r.s("orderId"));
            if (o == null || o.uid != r.user.id) return fail(1, "no such order");
            o.ended = true;
            return ok(order(st, o));
        });

        s.on("/client2/v2/counseling/get-not-pay-order", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Order o = st.orders.get(r.s("order_sn"));
            if (o == null || o.uid != r.user.id) return fail(1, "no such order");
            return ok(order(st, o));
        });

        // Payments: the balance part is whatever the balance holds (nothing is ever topped up),
        // the rest goes to the outside payment, which answers unpaid.
        s.on("/client2/v2/counseling/point-pay", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Order o = st.orders.get(r.s("order_sn"));
            if (o == null || o.uid != r.user.id) return fail(1, "no such order");
            return ok(m("type", 2, "total", ApiAccount.money(total(st, o))));
        });
        s.on("/client2/v1/counseling/match-pay", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Order o = st.orders.get(r.s("order_sn"));
            if (o == null || o.uid != r.user.id) return fail(1, "no such order");
            return ok(m("amount_paid", 0f));
        });

        s.on("/client2/v1/counseling/log-sheet", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            List<Store.Order> mine = new ArrayList<>();
            for (Store.Order o : st.orders.values()) if (o.uid == r.user.id && o.ended) mine.add(0, o);
            int page = Math.max(1, r.i("page", 1)), size = 10;
            List<Object> list = new ArrayList<>();
            for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
                Store.Order o = mine.get(i);
                Store.Counselor c = st.counselors.get(o.counselorId);
                list.add(m("record_id", o.sn, "total", total(st, o), "is_paid", total(st, o) > 0 ? "0" : "1",
                        "counselor_id", String.valueOf(o.counselorId), "username", c == null ? "" : c.name,
                        "avatar", c == null ? "" : s.fileUrl(c.avatar), "online_status", c != null && c.online ? "1" : "0",
                        "duration", String.valueOf(o.duration), "accesstime", o.created,
                        "is_suggest", o.suggestion == null ? "0" : "1", "is_comment", o.evaluation == null ? "0" : "1",
                        "is_complaint", o.complaint == null ? "0" : "1", "order_sn", o.sn, "price", o.price));
            }
            return ok(m("list", list, "pageCount", (mine.size() + size - 1) / size,
                    "check", r.user.payPassword.isEmpty() ? 0 : 1, "mobile", r.user.phone));
        });

        s.on("/client2/v2/counseling/evaluate", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Order o = st.orders.get(r.s("order_sn"));
            if (o == null || o.uid != r.user.id) return fail(1, "no such order");
            if (o.evaluation != null) return fail(1, "already rated");
            o.evaluation = new java.util.LinkedHashMap<>();
            for (String k : new String[]{"articulation", "professional_attitude", "professional_level", "effective", "content"}) {
                o.evaluation.put(k, r.s(k));
            }
            return ok(null);
        });

        s.on("/client2/v2/counseling/get-comment", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Order o = st.orders.get(r.s("order_sn"));
            if (o == null || o.uid != r.user.id || o.evaluation == null) return fail(1, "no rating for this order");
            Map<String, Object> out = new java.util.LinkedHashMap<>(o.evaluation);
            out.put("counselor_id", String.valueOf(o.counselorId));
            out.put("nickname", r.user.nickname);
            out.put("avatar", s.fileUrl(r.user.avatar));
            return ok(out);
        });

        s.on("/client2/v1/counseling/complain", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Order o = st.orders.get(r.s("record_id"));
            if (o == null || o.uid != r.user.id) return fail(1, "no such record");
            if (o.complaint != null) return fail(1, "already complained");
            if (r.s("content").trim().isEmpty() && r.s("cause").isEmpty()) return fail(1, "complaint empty");
            o.complaint = new java.util.LinkedHashMap<>();
            o.complaint.put("complaint_id", String.valueOf(st.nextId()));
            o.complaint.put("counselor_id", String.valueOf(o.counselorId));
            o.complaint.put("check", "0");
            o.complaint.put("cause", r.s("cause"));
            o.complaint.put("content", r.s("content"));
            o.complaint.put("reply", "");
            return ok(null);
        });

        s.on("/client2/v1/counseling/complain-results", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Order o = st.orders.get(r.s("record_id"));
            if (o == null || o.uid != r.user.id || o.complaint == null) return fail(1, "no complaint for this record");
            return ok(o.complaint);
        });

        // The counsellor's advice on a call, behind the user's pay password.
        s.on("/client2/v2/counseling/suggest", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            if (r.user.payPassword.isEmpty() || !r.user.payPassword.equals(r.s("password"))) return fail(1, "wrong password");
            Store.Order o = st.orders.get(r.s("record_id"));
            if (o == null || o.uid != r.user.id) return fail(1, "no such record");
            if (o.suggestion == null) return fail(1, "no advice yet");
            return ok(o.suggestion);
        });

        // ---- text chat (misc API) ----

        // Random text match: an online counsellor, with a conversation opened for the two.
        s.on("/misc/conversation/rand/match", r -> {
            if (r.user == null) return M_NOT_LOGGED_IN;
            for (Store.Counselor c : st.counselors.values()) {
                if (c.online) return mok(conversation(s, st.conversation(r.user.id, c.id), r.user.id));
            }
            return mfail(1, "no counsellor is online");
        });

        s.on("/misc/conversation/list", r -> {
            if (r.user == null) return M_NOT_LOGGED_IN;
            long before = r.l("lastUpdateAt", 0);
            int size = Math.max(1, r.i("pageSize", 20));
            List<Store.Conversation> mine = new ArrayList<>();
            for (Store.Conversation c : st.conversations.values()) {
                if ((c.userId == r.user.id || c.counselorId == r.user.id) && (before == 0 || c.updateAt < before)) mine.add(c);
            }
            mine.sort(Comparator.comparingLong((Store.Conversation c) -> -c.updateAt));
            List<Object> list = new ArrayList<>();
            long last = before;
            for (int i = 0; i < Math.min(size, mine.size()); i++) {
                list.add(conversation(s, mine.get(i), r.user.id));
                last = mine.get(i).updateAt;
            }
            return mok(m("hasMore", mine.size() > size, "lastUpdateAt", last, "list", list));
        });

        s.on("/misc/conversation/info", r -> {
            if (r.user == null) return M_NOT_LOGGED_IN;
            Store.Conversation c = st.conversations.get(r.l("conversationId", -1));
            if (c == null || (c.userId != r.user.id && c.counselorId != r.user.id)) return mfail(1, "no such conversation");
            return mok(conversation(s, c, r.user.id));
        });

        s.on("/misc/conversation/counselor/id", r -> {
            if (r.user == null) return M_NOT_LOGGED_IN;
            Store.Conversation c = st.conversations.get(r.l("conversationId", -1));
            if (c == null || c.userId != r.user.id) return mfail(1, "no such conversation");
            return mok(m("counselorId", String.valueOf(c.counselorId)));
        });

        // The older push receiver (JPushReceiver) pulls the counsellors' messages to the
        // user stored after its highest sns_id (the message id).
        s.on("/v2/counseling/receive", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            long after = r.l("sns_id", 0);
            List<Object> list = new ArrayList<>();
            for (Store.Message msg : st.messages) {
                Store.Conversation c = st.conversations.get(msg.conversationId);
                if (c != null && c.userId == r.user.id && msg.userId != r.user.id && msg.id > after) {
                    list.add(m("sns_id", msg.id, "counselor_id", String.valueOf(c.counselorId)));
                }
            }
            return ok(m("list", list));
        });
    }

    static Map<String, Object> counselor(StandInServer s, Store.Counselor c) {
        return m("counselor_id", String.valueOf(c.id), "username", c.name, "avatar", s.fileUrl(c.avatar),
                "sex", c.sex, "birthday", c.birthday, "price", String.valueOf(c.price), "intro", c.intro,
                "advantage", c.advantages, "online_status", c.online ? 1 : 0, "is_call", c.online ? "1" : "0",
                "is_sns_auth", "0", "rank", c.rank, "recordtime", callSeconds(s.store, c.id), "channel", c.channel);
    }

    /** What a user owes for a call: the price per started minute. */
    static float total(Store st, Store.Order o) {
        return o.price * ((o.duration + 59) / 60);
    }

    static Store.Order unpaid(Store st, Store.User u) {
        Store.Order last = null;
        for (Store.Order o : st.orders.values()) {
            if (o.uid == u.id && o.ended && !o.cancelled && total(st, o) > 0) last = o;
        }
        return last;
    }

    static Map<String, Object> order(Store st, Store.Order o) {
        Store.Counselor c = st.counselors.get(o.counselorId);
        Store.User u = st.users.get(o.uid);
        float total = total(st, o);
        return m("total", total, "amount_paid", 0f, "counselor_id", String.valueOf(o.counselorId),
                "order_sn", o.sn, "is_comment", o.evaluation == null ? "0" : "1",
                "duration", String.valueOf(o.duration), "channel_type", String.valueOf(o.channelType),
                "type", String.valueOf(o.channelType), "counselor_name", c == null ? "" : c.name,
                "price", String.valueOf(o.price), "suggested_price", String.valueOf(o.price),
                "avatar", c == null ? "" : c.avatar, "user_money", u == null ? 0f : u.money,
                "format_duration", String.format("%02d:%02d:%02d", o.duration / 3600, o.duration / 60 % 60, o.duration % 60),
                "need_comment", total == 0 && o.duration > 0 && o.evaluation == null ? "1" : "0");
    }

    static Map<String, Object> conversation(StandInServer s, Store.Conversation c, int self) {
        Store st = s.store;
        Store.Message last = null;
        int unread = 0;
        for (Store.Message msg : st.messages) {
            if (msg.conversationId != c.id) continue;
            last = msg;
            if (msg.userId != self && !msg.readBy.contains(self)) unread++;
        }
        List<Object> members = new ArrayList<>();
        for (int id : new int[]{c.userId, c.counselorId}) {
            Store.Counselor cc = st.counselors.get(id);
            members.add(m("userId", (long) id, "name", st.nameOf(id), "avatar", s.fileUrl(st.avatarOf(id)),
                    "isOnline", cc == null || cc.online ? 1 : 0));
        }
        return m("conversationId", c.id, "selfUserId", (long) self, "seqId", c.seq, "unReadCount", unread,
                "updateAt", c.updateAt, "members", members, "lastMessage", last == null ? null : Socket.message(last));
    }

    static int ratings(Store st, int counselorId) {
        int n = 0;
        for (Store.Order o : st.orders.values()) if (o.counselorId == counselorId && o.evaluation != null) n++;
        return n;
    }

    static int calls(Store st, int counselorId) {
        int n = 0;
        for (Store.Order o : st.orders.values()) if (o.counselorId == counselorId && o.ended) n++;
        return n;
    }

    static int callSeconds(Store st, int counselorId) {
        int n = 0;
        for (Store.Order o : st.orders.values()) if (o.counselorId == counselorId) n += o.duration;
        return n;
    }
}
