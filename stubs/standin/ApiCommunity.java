// Stand-in for the app's API and socket servers (not rebuilt): community routes of
// StandInServer (the post lists, new posts and their images, post detail, comments, loves, votes,
// collections, deleting one's own posts and comments).
package standin;

import static standin.StandInServer.NOT_LOGGED_IN;
import static standin.StandInServer.fail;
import static standin.StandInServer.m;
import static standin.StandInServer.num;
import static standin.StandInServer.ok;

import java.util.ArrayList;
import java.util.List;

final class ApiCommunity {

    private ApiCommunity() {
    }

    static void add(StandInServer s) {
        Store st = s.store;

        // The four community lists, newest first: type 0 all posts, 1 PK, 2 choice, 3 topic. The
        // site list is the one read without a token; community/list needs a valid one. page is
        // 1-based; pageCount is the number of pages of page_size.
        StandInServer.Route postList = r -> {
            int type = r.i("type", 0);
            List<Store.Post> all = new ArrayList<>();
            for (Store.Post p : st.posts.values()) if (type == 0 || st.typeOf(p) == type) all.add(0, p);
            int size = Math.max(1, r.i("page_size", 10));
            int page = Math.max(1, r.i("page", 1));
            List<Object> rows = new ArrayList<>();
            for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
                Store.Post p = all.get(i);
                rows.add(m("comm_id", String.valueOf(p.id), "type", String.valueOf(st.typeOf(p)), "title", p.title,
                        "image", s.fileUrl(p.image), "love", String.valueOf(p.loves.size()), "option", p.options));
            }
            return ok(m("list", rows, "pageCount", (all.size() + size - 1) / size));
        };
        s.on("/client2/v2/site/list", postList);
        s.on("/client2/v2/community/list", r -> r.user == null ? NOT_LOGGED_IN : postList.handle(r));

        // A new post: type 1 PK (two options), 2 choice (two or more), 3 topic (none); image is a
        // path from update-img-input.
        s.on("/client2/v2/community/add-choice", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            int type = r.i("type", 0);
            if (type < 1 || type > 3) return fail(1, "unknown type");
            if (r.s("title").trim().isEmpty()) return fail(1, "title empty");
            List<String> options = r.lists.containsKey("option") ? r.lists.get("option") : new ArrayList<>();
            if (type == 1 && options.size() != 2) return fail(1, "a PK needs two options");
            if (type == 2 && options.size() < 2) return fail(1, "at least two options");
            if (type == 3) options = new ArrayList<>();
            Store.Post p = new Store.Post();
            p.id = st.nextId();
            p.uid = r.user.id;
            p.title = r.s("title").trim();
            p.image = st.files.containsKey(r.s("image")) ? r.s("image") : "";
            p.options.addAll(options);
            p.created = System.currentTimeMillis() / 1000;
            st.posts.put(p.id, p);
            st.postTypes.put(p.id, type);
            return num(p.id);
        });

        // A post's image (multipart part "file"), kept and served under /files/.
        s.on("/client2/v2/community/update-img-input", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            if (r.files.isEmpty() || r.files.get(0).length == 0) return fail(1, "no image");
            String path = st.saveFile(r.files.get(0), "jpg");
            return ok(m("url", s.fileUrl(path), "path", path));
        });

        s.on("/client2/v2/community/choice-view", r -> {
            Store.Post p = st.posts.get(r.i("comm_id", -1));
            if (p == null) return fail(1, "this post was deleted");
            int me = r.user == null ? -1 : r.user.id;
            List<Integer> result = new ArrayList<>();
            for (int i = 0; i < p.options.size(); i++) {
                int n = 0;
                for (int v : p.votes.values()) if (v == i) n++;
                result.add(n);
            }
            return ok(m("title", p.title, "username", st.nameOf(p.uid), "avatar", s.fileUrl(st.avatarOf(p.uid)),
                    "image", s.fileUrl(p.image), "is_collect", st.collectOf(me, "post", p.id) == null ? "0" : "1",
                    "is_love", p.loves.contains(me) ? "1" : "0", "is_mine", p.uid == me ? "1" : "0",
                    "is_do", p.votes.containsKey(me) ? "1" : "0", "option", p.options, "result", result,
                    "share_title", p.title, "share_image", s.fileUrl(p.image), "share_url", ""));
        });

        // Newest first. page is an offset (the number of comments the app already holds); the
        // app's reload after commenting sends page 0 for "from the start".
        s.on("/client2/v2/community/comment-list", r -> {
            int postId = r.i("comm_id", -1);
            if (!st.posts.containsKey(postId)) return fail(1, "this post was deleted");
            int me = r.user == null ? -1 : r.user.id;
            List<Store.Comment> all = new ArrayList<>();
            for (Store.Comment c : st.comments.values()) if (c.postId == postId) all.add(0, c);
            int offset = r.i("page", 0);
            int size = Math.max(1, r.i("page_size", 10));
            List<Object> list = new ArrayList<>();
            for (int i = offset; i < Math.min(all.size(), offset + size); i++) {
                Store.Comment c = all.get(i);
                list.add(m("comment_id", String.valueOf(c.id), "username", st.nameOf(c.uid),
                        "avatar", s.fileUrl(st.avatarOf(c.uid)), "content", c.content,
                        "love", String.valueOf(c.loves.size()), "is_love", c.loves.contains(me) ? "1" : "0",
                        "is_mine", c.uid == me ? "1" : "0"));
            }
            return ok(m("list", list));
        });

        s.on("/client2/v2/community/add-comment", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Post p = st.posts.get(r.i("comm_id", -1));
            if (p == null) return fail(1, "this post was deleted");
            if (r.s("content").trim().isEmpty()) return fail(1, "comment empty");
            st.addComment(r.user.id, r.s("content")).postId = p.id;
            return num(1);
        });

        s.on("/client2/v2/community/collect", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Post p = st.posts.get(r.i("comm_id", -1));
            if (p == null) return fail(1, "this post was deleted");
            return num(st.toggleCollect(r.user.id, "post", p.id));
        });

        s.on("/client2/v2/community/love", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Post p = st.posts.get(r.i("comm_id", -1));
            if (p == null) return fail(1, "this post was deleted");
            if (!p.loves.remove(r.user.id)) p.loves.add(r.user.id);
            return num(p.loves.contains(r.user.id) ? 1 : 0);
        });

        s.on("/client2/v2/community/comment-love", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Comment c = st.comments.get(r.i("comment_id", -1));
            if (c == null) return fail(1, "this comment was deleted");
            if (!c.loves.remove(r.user.id)) c.loves.add(r.user.id);
            return num(c.loves.contains(r.user.id) ? 1 : 0);
        });

        s.on("/client2/v2/community/save-choice", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Post p = st.posts.get(r.i("comm_id", -1));
            if (p == null) return fail(1, "this post was deleted");
            int choice = r.i("choose", -1);
            if (choice < 0 || choice >= p.options.size()) return fail(1, "no such option");
            if (p.votes.containsKey(r.user.id)) return fail(1, "already voted");
            p.votes.put(r.user.id, choice);
            return num(1);
        });

        s.on("/client2/v2/community/del-choice", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Post p = st.posts.get(r.i("comm_id", -1));
            if (p == null) return fail(1, "this post was deleted");
            if (p.uid != r.user.id) return fail(1, "not your post");
            st.posts.remove(p.id);
            st.comments.values().removeIf(c -> c.postId == p.id);
            st.collects.removeIf(c -> "post".equals(c.kind) && c.targetId == p.id);
            return num(1);
        });

        s.on("/client2/v2/community/del-comment", r -> {
            if (r.user == null) return NOT_LOGGED_IN;
            Store.Comment c = st.comments.get(r.i("comment_id", -1));
            if (c == null) return fail(1, "this comment was deleted");
            if (c.uid != r.user.id) return fail(1, "not your comment");
            st.comments.remove(c.id);
            return num(1);
        });
    }
}
