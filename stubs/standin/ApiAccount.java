// Stand-in for the app's API and socket servers (not rebuilt): account routes of StandInServer
// (token check, version, login by password or sms code, third-party binding, profile, login and
// pay passwords, scanned login codes, bound accounts), also under the older screens' short paths.
package standin;

import static standin.StandInServer.NOT_LOGGED_IN;
import static standin.StandInServer.fail;
import static standin.StandInServer.m;
import static standin.StandInServer.ok;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class ApiAccount {

    private ApiAccount() {
    }

    static void add(StandInServer s) {
        Store st = s.store;
        addShortPaths(s);

        s.on("/client2/v1/user/check-token", r -> {
            // Any type other than 0 tells the app its stored login is no longer valid.
            if (r.user == null) return ok(m("type", 1));
            Store.User u = r.user;
            return ok(m("type", 0, "token", u.token, "is_entrance", u.entrance, "unread", unread(st, u),
                    "source", u.channel, "role_choose", u.roleChoose, "needGPS", 0));
        });

        s.on("/client2/v2/site/version", r -> ok(m("filename", st.version.filename,
                "versioncode", st.version.versioncode, "versionname", st.version.versionname,
                "message", st.version.message, "forceupdate", st.version.forceupdate)));

        s.on("/client2/v1/usercenter/get-info", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.User u = r.user;
            return ok(m("avatar", s.fileUrl(u.avatar), "nickname", u.nickname, "sex", u.sex,
                    "birthday", u.birthday, "role_choose", u.roleChoose, "channel", u.channel,
                    "mobile", u.phone, "city", u.city, "check", u.payPassword.isEmpty() ? 0 : 1,
                    "pushtag", "user_" + u.id));
        });

        s.on("/client2/v1/site/sendsms", r -> {
            String phone = r.s("tel");
            if (phone.isEmpty()) return fail(1, "phone number missing");
            st.smsCodes.put(phone, newCode());
            return ok(null);
        });

        s.on("/client2/v2/usercenter/send-sms", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            st.smsCodes.put(r.user.phone, newCode());
            return ok(null);
        });

        // type "1": verify is the password; type "0": verify is the sms code, and a new phone
        // number registers a new user.
        s.on("/client2/v2/user/login", r -> {
            String phone = r.s("username");
            Store.User u = st.userByPhone(phone);
            if ("1".equals(r.s("type"))) {
                if (u == null || u.password.isEmpty() || !u.password.equals(r.s("verify"))) {
                    return fail(1, "wrong phone number or password");
                }
            } else {
                if (!checkCode(st, phone, r.s("verify"))) return fail(1, "wrong verification code");
                if (u == null) u = st.newUser(phone);
            }
            takeRole(u, r.s("role_choose"));
            return ok(loginInfo(st, u));
        });

        s.on("/client2/v2/user/binding", r -> {
            String phone = r.s("username");
            if (!checkCode(st, phone, r.s("verify"))) return fail(1, "wrong verification code");
            Store.User u = st.userByPhone(phone);
            if (u == null) u = st.newUser(phone);
            u.oauthUid = r.s("uid");
            takeRole(u, r.s("role_choose"));
            return ok(loginInfo(st, u));
        });

        // A third-party account not bound yet answers an empty token, which sends the app to
        // the binding screen.
        s.on("/client2/v2/user/oauth", r -> {
            String uid = r.s("uid");
            for (Store.User u : st.users.values()) {
                if (!uid.isEmpty() && uid.equals(u.oauthUid)) return ok(loginInfo(st, u));
            }
            return ok(m("token", "", "binding", 0));
        });

        s.on("/client2/v2/usercenter/set-password", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            String pw = r.s("password");
            if (pw.length() < 6) return fail(1, "password too short");
            if (!pw.equals(r.s("repwd"))) return fail(1, "the two passwords differ");
            r.user.password = pw;
            return ok(null);
        });

        s.on("/client2/v1/usercenter/change-password", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            if (r.user.password.isEmpty() || !r.user.password.equals(r.s("old_password"))) {
                return fail(1, "the current password is wrong");
            }
            String pw = r.s("new_password");
            if (pw.length() < 6) return fail(1, "password too short");
            r.user.password = pw;
            return ok(null);
        });

        s.on("/client2/v1/usercenter/change-nickname", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            String name = r.s("new_name").trim();
            if (name.isEmpty()) return fail(1, "nickname empty");
            r.user.nickname = name;
            return ok(null);
        });

        s.on("/client2/v1/usercenter/set-user", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.User u = r.user;
            String v = r.s("content");
            switch (r.s("type")) {
                case "sex": u.sex = v; break;
                case "birthday": u.birthday = v; break;
                case "address": u.city = v; break;
                case "role_choose": u.roleChoose = v; break;
                case "nickname": u.nickname = v; break;
                default: return fail(1, "unknown field");
            }
            return ok(null);
        });

        // The avatar arrives as Base64 in imgFile; it is stored and served under /files/.
        s.on("/client2/v1/college/file-upload", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            byte[] img;
            try {
                img = Base64.getMimeDecoder().decode(r.s("imgFile"));
            } catch (IllegalArgumentException e) {
                img = new byte[0];
            }
            if (img.length == 0 && !r.files.isEmpty()) img = r.files.get(0);
            if (img.length == 0) return fail(1, "no image");
            String path = st.saveFile(img, "jpg");
            return ok(m("url", s.fileUrl(path), "path", path));
        });

        s.on("/client2/v1/usercenter/set-head", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            if (r.s("avatar").isEmpty()) return fail(1, "no avatar");
            r.user.avatar = r.s("avatar");
            return ok(null);
        });

        s.on("/client2/v1/usercenter/account", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            return ok(m("user_money", money(r.user.money), "radish", String.valueOf(r.user.radish)));
        });

        // Nothing is ever paid here: the records are the user's top-up orders, each
        // waiting for payment, newest first, with the month ("MM") the app groups them by.
        s.on("/client2/v1/usercenter/trading-record", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            List<Object> list = new ArrayList<>();
            for (Store.TopUp t : st.topUps) {
                if (t.uid != r.user.id) continue;
                list.add(0, m("order_sn", t.sn, "process_type", 2, "type", "充值（未支付）", "price", Float.parseFloat(t.total),
                        "tips", "+" + t.total, "date", Store.date(t.created, "yyyy-MM-dd HH:mm"), "month", Store.date(t.created, "MM")));
            }
            return ok(m("list", list));
        });
        s.on("/client2/v1/usercenter/del-trading", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            if (!st.topUps.removeIf(t -> t.uid == r.user.id && t.sn.equals(r.s("order_sn")))) return fail(1, "no such record");
            return ok(null);
        });

        // Pay password (protects the counsellor's advice): needs the sms code sent to the user.
        s.on("/client2/v2/usercenter/handle-password", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            if (!checkCode(st, r.user.phone, r.s("verify"))) return fail(1, "wrong verification code");
            if (r.s("password").isEmpty()) return fail(1, "password empty");
            r.user.payPassword = r.s("password");
            return ok(null);
        });

        s.on("/client2/v2/usercenter/check-qrcode", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Map<String, Object> q = st.qrcodes.get(r.s("qrcode"));
            if (q == null) return ok(m("check", "0", "name", "", "tips", "this code is not valid"));
            return ok(m("check", "1", "name", q.get("name"), "tips", ""));
        });

        s.on("/client2/v2/usercenter/qrcode-confirm-login", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Map<String, Object> q = st.qrcodes.get(r.s("qrcode"));
            if (q == null) return ok(m("check", "0", "name", "", "tips", "this code is not valid"));
            q.put("uid", r.user.id);
            return ok(m("check", "1", "name", q.get("name"), "tips", ""));
        });

        // Bound accounts: another account of this server, named by phone and password.
        s.on("/client2/v2/usercenter/binding-cloud", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.User other = st.userByPhone(r.s("username"));
            if (other == null || other.password.isEmpty() || !other.password.equals(r.s("password"))) {
                return fail(1, "wrong account or password");
            }
            if (other == r.user) return fail(1, "this is your own account");
            if (r.user.bound.contains(other.id)) return fail(1, "already bound");
            r.user.bound.add(other.id);
            return ok(null);
        });

        s.on("/client2/v3/user/accout-relation-get", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            List<Object> list = new ArrayList<>();
            for (int id : r.user.bound) list.add(account(st.users.get(id), false));
            return ok(list);
        });

        // Recommended: accounts that bound this one and are not bound back nor dismissed.
        s.on("/client2/v2/usercenter/recommend-list-get", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            List<Object> list = new ArrayList<>();
            for (Store.User o : st.users.values()) {
                if (o.bound.contains(r.user.id) && !r.user.bound.contains(o.id) && !r.user.dismissed.contains(o.id)) {
                    list.add(account(o, true));
                }
            }
            return ok(list);
        });

        s.on("/client2/v2/usercenter/recommend-binding", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.User o = st.users.get(r.i("passportId", -1));
            if (o == null || o == r.user) return fail(1, "no such account");
            r.user.bound.add(o.id);
            return ok(null);
        });

        s.on("/client2/v2/usercenter/recommend-remove", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            r.user.dismissed.add(r.i("passportId", -1));
            return ok(null);
        });

        s.on("/client2/v3/user/accout-relation-unbind", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            if (!r.user.bound.remove((Integer) r.i("passportId", -1))) return fail(1, "not bound");
            return ok(null);
        });
    }

    /**
     * The older login screens (NewLoginActivity, NewMessageLogin, WXUtil, NewRandomPayActivity)
     * call the same API without the "/client2" prefix.
     */
    static void addShortPaths(StandInServer s) {
        for (String p : new String[]{"/v2/user/login", "/v2/user/binding", "/v2/user/oauth", "/v1/site/sendsms",
                "/v1/counseling/check-order", "/v1/counseling/match-pay"}) {
            s.on(p, r -> s.routes.get("/client2" + p).handle(r));
        }
    }

    static Map<String, Object> loginInfo(Store st, Store.User u) {
        return m("role_choose", u.roleChoose, "is_entrance", u.entrance, "token", u.token,
                "unread", unread(st, u), "forcesetpw", u.password.isEmpty() ? "1" : "0", "binding", 0,
                "needGPS", 0, "location", u.city.isEmpty() ? 1 : 0, "is_org", st.orgUsers.contains(u.id) ? 1 : 0, "source", u.channel,
                "channel", u.channel);
    }

    private static Map<String, Object> account(Store.User o, boolean recommend) {
        return m("passportId", String.valueOf(o.id), "username", o.nickname.isEmpty() ? o.phone : o.nickname,
                "relation", o.roleChoose, "schoolName", "", "isRecommend", recommend);
    }

    /** "1" when the user has an unread chat message, else "0". */
    static String unread(Store st, Store.User u) {
        for (Store.Message msg : st.messages) {
            Store.Conversation c = st.conversations.get(msg.conversationId);
            if (c != null && (c.userId == u.id || c.counselorId == u.id) && msg.userId != u.id && !msg.readBy.contains(u.id)) {
                return "1";
            }
        }
        return "0";
    }

    private static void takeRole(Store.User u, String role) {
        if ("0".equals(u.roleChoose) && !role.isEmpty()) u.roleChoose = role;
    }

    private static boolean checkCode(Store st, String phone, String code) {
        String sent = st.smsCodes.get(phone);
        if (sent == null || !sent.equals(code)) return false;
        st.smsCodes.remove(phone);
        return true;
    }

    private static final Random RANDOM = new Random();

    private static String newCode() {
        return String.valueOf(100000 + RANDOM.nextInt(900000));
    }

    static String money(float f) {
        return String.format(java.util.Locale.US, "%.2f", f);
    }
}
