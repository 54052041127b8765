// Stand-in for the app's API server (not rebuilt): the routes of the older consultation screens
// (VentActivity, ConsultationSearchActivity, NewConsultationMainFragment), which call the API
// without the "/client2" prefix: the sorted counsellor list, the search by name, a counsellor's
// detail and the SIP account for a call.
package standin;

import static standin.StandInServer.NOT_LOGGED_IN;
import static standin.StandInServer.fail;
import static standin.StandInServer.m;
import static standin.StandInServer.ok;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class ApiConsultOlder {

    private ApiConsultOlder() {
    }

    static void add(StandInServer s) {
        Store st = s.store;

        // type: 0 online first, 1 most ratings, 2 most calls, 3 online only, 4 dearest, 5 cheapest.
        s.on("/v1/counseling/counselor-list", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            int type = r.i("type", 0);
            List<Store.Counselor> found = new ArrayList<>();
            for (Store.Counselor c : st.counselors.values()) if (type != 3 || c.online) found.add(c);
            if (type == 1) found.sort(Comparator.comparingInt((Store.Counselor c) -> -ApiConsult.ratings(st, c.id)));
            else if (type == 2) found.sort(Comparator.comparingInt((Store.Counselor c) -> -ApiConsult.calls(st, c.id)));
            else if (type == 4) found.sort(Comparator.comparingInt((Store.Counselor c) -> -c.price));
            else if (type == 5) found.sort(Comparator.comparingInt((Store.Counselor c) -> c.price));
            else found.sort(Comparator.comparingInt((Store.Counselor c) -> c.online ? 0 : 1));
            int page = Math.max(1, r.i("page", 1)), size = Math.max(1, r.i("page_size", 10));
            List<Object> list = new ArrayList<>();
            for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) list.add(item(s, found.get(i)));
            return ok(m("list", list, "pageCount", (found.size() + size - 1) / size));
        });

        s.on("/v1/counseling/search", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            String name = r.s("username").trim();
            List<Object> list = new ArrayList<>();
            for (Store.Counselor c : st.counselors.values()) if (c.name.contains(name)) list.add(item(s, c));
            return ok(list);
        });

        s.on("/v1/counseling/get-counselor-info", r -> {
            Store.Counselor c = st.counselors.get(r.i("counselor_id", -1));
            if (c == null) return fail(1, "no such counsellor");
            return ok(m("advantage", c.advantages, "intro", c.intro, "price", (float) c.price));
        });

        // The SIP account the app registers to call the counsellor's number.
        s.on("/v1/counseling/get-voip-num", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Counselor c = st.counselors.get(r.i("counselor_id", -1));
            if (c == null) return fail(1, "no such counsellor");
            if (!c.online) return fail(1, "counsellor offline");
            return ok(m("user", "u" + r.user.id, "counselor", "c" + c.id, "voip_add", "sip.example",
                    "voip_pass", r.user.token));
        });

        for (String p : new String[]{"/v2/counseling/search", "/v2/site/search", "/v2/site/check-order",
                "/v1/counseling/check-focus", "/v1/counseling/save-focus", "/v1/site/temp-focus"}) {
            s.on(p, r -> s.routes.get("/client2" + p).handle(r));
        }
    }

    private static Map<String, Object> item(StandInServer s, Store.Counselor c) {
        return m("counselor_id", String.valueOf(c.id), "username", c.name, "avatar", s.fileUrl(c.avatar),
                "online_status", c.online ? "1" : "0", "price", String.valueOf(c.price), "rank", c.rank,
                "record", ApiConsult.calls(s.store, c.id));
    }
}
