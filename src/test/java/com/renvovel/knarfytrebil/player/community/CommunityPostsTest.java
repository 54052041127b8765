/*
 * Drives the three post screens (choice, PK and topic) in Robolectric against the test server that
 * AppRun starts, so every check goes through real HTTP calls. Each test seeds users, posts and
 * comments on the server and sets the signed-in token with FileUtils. It then opens a screen
 * through open(), clicks its views and polls with await until the screen and the server agree. The
 * helpers api, view and comment act as a second device, setting up state or reading back per-user
 * flags straight from the server. Lists are read through rows and row, which skip header and
 * footer views so that indices count comments only.
 */
package com.renvovel.knarfytrebil.player.community;

import static com.renvovel.knarfytrebil.player.community.CommunityListsTest.await;
import static com.renvovel.knarfytrebil.player.community.CommunityListsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshBase;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshListView;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.view.ChoiceListItem;
import com.renvovel.knarfytrebil.player.view.ChoiceResultItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** A post's screen: choice (CommunityChoiceActivity), PK (CommunityPKActivity), topic (CommunityTopicActivity). */
@RunWith(RobolectricTestRunner.class)
public class CommunityPostsTest {

    /**
     * Phone numbers used as account names: addUser registers each one and returns the token that
     * tests pass to FileUtils.setToken or to api.
     */
    private static final String AUTHOR = "13800000001", READER = "13800000002";
    private AppRun run;
    private String author, reader;

    @Before
    public void setUp() throws Exception {
        // With the choreographer paused, frame callbacks such as animation steps run only when
        // Robolectric's clock is advanced, not as soon as they are posted.
        ShadowChoreographer.setPaused(true);
        run = new AppRun();
        author = run.server.addUser(AUTHOR, "abc12345");
        reader = run.server.addUser(READER, "def12345");
    }

    @After
    public void tearDown() throws Exception {
        // Clears the token that each test sets for its signed-in user, so it cannot carry into the
        // next test, and only then closes the server run.
        FileUtils.setToken("");
        run.close();
    }

    /** Calls the server as another device would; form is key, value, ... */
    private JsonObject api(String path, String token, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        // Reads form as key, value pairs; the i + 1 bound drops an unpaired last element, so
        // ("comm_id", "7", "x") sends only comm_id=7.
        for (int i = 0; i + 1 < form.length; i += 2) body.add(form[i], form[i + 1]);
        // The token travels in the query string, so even a GET carries the user; the base URL
        // comes from the player.server system property.
        Request.Builder rb = new Request.Builder().url(System.getProperty("player.server") + path + "?access-token=" + token);
        // With an empty form the request stays a GET; any element at all makes it a POST, even a
        // lone element the loop dropped.
        if (form.length > 0) rb.post(body.build());
        try (Response r = new OkHttpClient().newCall(rb.build()).execute()) {
            // The response is closed by try-with-resources once its body is read; a body that is
            // not a JSON object throws and fails the test.
            return JsonParser.parseString(r.body().string()).getAsJsonObject();
        }
    }

    private JsonObject view(int post, String token) throws Exception {
        // Returns only the data object, which holds the caller's own flags for the post (is_do,
        // is_love, is_collect, result) that the tests check.
        return api("/client2/v2/community/choice-view", token, "comm_id", String.valueOf(post)).getAsJsonObject("data");
    }

    private void comment(int post, String token, String content) throws Exception {
        // The server's answer is ignored; the tests expect comments to be listed newest first.
        api("/client2/v2/community/add-comment", token, "comm_id", String.valueOf(post), "content", content);
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, int post) {
        // The screens read the post id as a string extra named comm_id; setup() takes the activity
        // through create, start and resume, so its first load begins.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("comm_id", String.valueOf(post));
        return Robolectric.buildActivity(screen, i).setup();
    }

    private static ListView list(Activity a, int id) {
        // The id names the pull-to-refresh wrapper; the inner ListView holds the adapter together
        // with its header and footer views.
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    private static int rows(ListView lv) {
        // Counts data rows only: an adapter count of 12 with one header and one footer gives 10.
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private static View row(ListView lv, int index) {
        // Builds a fresh view with no recycled view, so the row reflects the adapter's data at
        // call time rather than a view on screen.
        return lv.getAdapter().getView(index + lv.getHeaderViewsCount(), null, lv);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void pullUp(Activity a, int id) throws Exception {
        // Calls the library's private startRefreshing by reflection instead of faking a drag
        // gesture on the list.
        Method m = PullToRefreshBase.class.getDeclaredMethod("startRefreshing", int.class);
        m.setAccessible(true);
        m.invoke(a.findViewById(id), -1);
    }

    /** The view of the platform dialog fragment shown under this tag. */
    private static View dialog(Activity a, String tag) {
        // A show() commit is only queued, so pending transactions run first or the tag lookup
        // would still fail; a tag that is never shown ends in a NullPointerException.
        a.getFragmentManager().executePendingTransactions();
        return ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    private static List<Intent> broadcasts() {
        // Robolectric's shadow application records broadcasts in the order they were sent, so the
        // last element is the newest.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void aChoicePostIsAnsweredCommentedLikedAndCollected() throws Exception {
        // Type 2 seeds a choice post, here with three options; the other tests seed PK posts with
        // 1 and topics with 3.
        int post = run.server.seedPost(AUTHOR, 2, "Best season?", "", "Spring", "Summer", "Autumn");
        // Twelve comments make one full page of ten and a second page of two.
        for (int i = 1; i <= 12; i++) comment(post, author, "Comment number " + i);
        // The author picks option 0 first, so after the reader's pick the two votes split one and
        // one.
        api("/client2/v2/community/save-choice", author, "comm_id", String.valueOf(post), "choose", "0");
        FileUtils.setToken(reader);
        ActivityController<CommunityChoiceActivity> c = open(CommunityChoiceActivity.class, post);
        CommunityChoiceActivity a = c.get();
        ListView comments = list(a, R.id.choice_comment_list);
        // Both the first page of ten and the header text arrive from the server, so the test polls
        // for both.
        assertTrue(await(() -> rows(comments) == 10 && "Best season?".equals(text(a.getWindow().getDecorView(), R.id.choice_content))));
        assertEquals("Comment number 12", text(row(comments, 0), R.id.pk_comment_content));
        // The reader is not the author, so the delete control for the post stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.common_delete).getVisibility());

        // The options, lettered; picking one shows everyone's shares instead.
        LinearLayout content = a.findViewById(R.id.content_layout);
        // The options are the last child of content_layout; after a pick that child is replaced by
        // the results, which are read again below.
        LinearLayout options = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(3, options.getChildCount());
        // Each option's text is its letter followed by the option, so index 1 reads B followed by
        // Summer.
        assertEquals("BSummer", ((ChoiceListItem) options.getChildAt(1)).option_text.getText().toString());
        options.getChildAt(1).performClick();
        assertTrue(await(() -> a.findViewById(R.id.choice_result).getVisibility() == View.VISIBLE));
        LinearLayout results = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
        // Two votes, one on Spring and one on Summer: 1 of 2 gives 50% to each, and Autumn gets
        // 0%.
        String[] shares = {"50%", "50%", "0%"};
        for (int i = 0; i < 3; i++) {
            assertEquals(shares[i], ((ChoiceResultItemView) results.getChildAt(i)).choice_proportion.getText().toString());
        }
        assertEquals("1", view(post, reader).get("is_do").getAsString());

        // The next ten comments come with a pull-up; the last page says so.
        pullUp(a, R.id.choice_comment_list);
        // The pull-up loads the remaining two of twelve, so the oldest comment lands at index 11.
        assertTrue(await(() -> rows(comments) == 12));
        assertEquals("Comment number 1", text(row(comments, 11), R.id.pk_comment_content));
        // After the last page, community_no_comment holds the message checked here; it is searched
        // from the window root rather than from the list.
        assertEquals("没有更多评论了", text(a.findViewById(R.id.choice_root_view).getRootView(), R.id.community_no_comment));

        // Like and collect the post.
        a.findViewById(R.id.common_thumb).performClick();
        // view throws checked exceptions, so any failure counts as not yet and polling goes on;
        // the thumb must also show the solid drawable.
        assertTrue(await(() -> {
            try {
                return "1".equals(view(post, reader).get("is_love").getAsString())
                        && shadowOf(((ImageView) a.findViewById(R.id.common_thumb)).getDrawable()).getCreatedFromResId() == R.mipmap.thumb_solid;
            } catch (Exception e) {
                return false;
            }
        }));
        a.findViewById(R.id.common_collect).performClick();
        assertTrue(await(() -> {
            try {
                return "1".equals(view(post, reader).get("is_collect").getAsString());
            } catch (Exception e) {
                return false;
            }
        }));

        // A comment of fewer than five characters is refused; a longer one goes to the top.
        EditText input = a.findViewById(R.id.topic_edit_comment);
        // " abc " is five characters with its spaces but three once trimmed, and it is refused, so
        // the length rule counts trimmed text.
        input.setText(" abc ");
        a.findViewById(R.id.topic_btn_send).performClick();
        assertEquals("评论至少五个字", ShadowToast.getTextOfLatestToast());
        input.setText("Summer, for the sea");
        a.findViewById(R.id.topic_btn_send).performClick();
        // The accepted comment is added at the head, giving 13 rows and the success toast.
        assertTrue(await(() -> rows(comments) == 13));
        assertEquals("添加成功，等待审核", ShadowToast.getTextOfLatestToast());
        assertEquals("Summer, for the sea", text(row(comments, 0), R.id.pk_comment_content));

        // Only one's own comment can be deleted.
        row(comments, 1).findViewById(R.id.root_view).performClick();
        assertTrue(a.getFragmentManager().findFragmentByTag("DeleteDialog") == null);
        row(comments, 0).findViewById(R.id.root_view).performClick();
        dialog(a, "DeleteDialog").findViewById(R.id.delete_confirm).performClick();
        // Removing the reader's comment restores twelve rows, with the author's newest comment
        // back on top.
        assertTrue(await(() -> rows(comments) == 12));
        assertEquals("Comment number 12", text(row(comments, 0), R.id.pk_comment_content));

        // Leaving tells the lists the like count changed by one.
        c.pause().stop().destroy();
        Intent last = broadcasts().get(broadcasts().size() - 1);
        assertEquals("com.renvovel.college._COMMUNITY_ACTION", last.getAction());
        assertEquals(String.valueOf(post), last.getStringExtra("comm_id"));
        assertEquals(1, last.getIntExtra("love", 0));
    }

    @Test
    public void theAuthorDeletesAPost() throws Exception {
        int post = run.server.seedPost(AUTHOR, 2, "Best season?", "", "Spring", "Summer");
        FileUtils.setToken(author);
        CommunityChoiceActivity a = open(CommunityChoiceActivity.class, post).get();
        View delete = a.findViewById(R.id.common_delete);
        // Signed in as the author, the delete control appears once the post has loaded.
        assertTrue(await(() -> delete.getVisibility() == View.VISIBLE));
        delete.performClick();
        // Confirming in the dialog under this tag deletes the post on the server, finishes the
        // screen and shows a toast.
        dialog(a, "NewCommonDialog").findViewById(R.id.confirm).performClick();
        assertTrue(await(a::isFinishing));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        Intent sent = broadcasts().get(broadcasts().size() - 1);
        assertEquals("com.gracepay.addchoice", sent.getAction());
        // The type extra matches the 2 the post was seeded with.
        assertEquals(2, sent.getIntExtra("type", 0));
        // Read straight from the server, the view of the deleted post now returns code 1.
        assertEquals(1, api("/client2/v2/community/choice-view", author, "comm_id", String.valueOf(post)).get("code").getAsInt());
    }

    @Test
    public void aPkPostIsVotedAndItsHeaderZooms() throws Exception {
        int post = run.server.seedPost(AUTHOR, 1, "Cats or dogs?", "", "Cats", "Dogs");
        comment(post, author, "Cats, of course");
        FileUtils.setToken(reader);
        CommunityPKActivity a = open(CommunityPKActivity.class, post).get();
        ListView comments = list(a, R.id.pk_comment_list);
        // The first side shows in pk_option1 and the second in the btn_option2 button.
        assertTrue(await(() -> rows(comments) == 1 && "Cats".equals(text(a.getWindow().getDecorView(), R.id.pk_option1))));
        assertEquals("Dogs", ((TextView) a.findViewById(R.id.btn_option2)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.result_content).getVisibility());

        // Voting for the second side hides the options and shows the results; the server then
        // reports [0,1], one vote for Dogs and none for Cats.
        a.findViewById(R.id.btn_option2).performClick();
        assertTrue(await(() -> a.findViewById(R.id.result_content).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, a.findViewById(R.id.content_layout).getVisibility());
        assertEquals("[0,1]", view(post, reader).get("result").toString());

        // Pulling the top down widens the header image; far enough, letting go reloads the
        // comments and the image eases back.
        comment(post, author, "Dogs are loyal");
        View bg = a.findViewById(R.id.common_bg);
        int width = a.getResources().getDisplayMetrics().widthPixels;
        long t = SystemClock.uptimeMillis();
        float px = a.getResources().getDisplayMetrics().density;
        // px is the display density, so y lies 50dp below the touch-down point at 10.
        float y = 10 + 50 * px;
        // All events share one timestamp; two moves to y are followed by a single move 300dp
        // further down.
        comments.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        comments.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        comments.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        comments.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y + 300 * px, 0));
        // After that final 300dp move the header is the screen width plus 150dp, half the
        // distance; at density 1 that is width + 150.
        assertEquals(width + (int) (150 * px), bg.getLayoutParams().width);
        comments.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y + 300 * px, 0));
        // Letting go there reloads the comments, now two, and the image eases back to the screen
        // width.
        assertTrue(await(() -> rows(comments) == 2 && bg.getLayoutParams().width == width));
        assertEquals("Dogs are loyal", text(row(comments, 0), R.id.pk_comment_content));

        // Coming back, the vote is remembered: results only.
        CommunityPKActivity again = open(CommunityPKActivity.class, post).get();
        assertTrue(await(() -> again.findViewById(R.id.result_content).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, again.findViewById(R.id.content_layout).getVisibility());
    }

    @Test
    public void aTopicShowsCommentsInPairsAndTheyAreLiked() throws Exception {
        int post = run.server.seedPost(AUTHOR, 3, "How do you rest?", "");
        comment(post, author, "A long walk outside");
        comment(post, author, "Reading by the window");
        comment(post, author, "Sleeping in on Sunday");
        FileUtils.setToken(reader);
        CommunityTopicActivity a = open(CommunityTopicActivity.class, post).get();
        ListView comments = list(a, R.id.topic_comment_list);
        // Each row holds up to two comments: the newest two fill row 0 and the third sits alone in
        // row 1.
        assertTrue(await(() -> rows(comments) == 2 && "How do you rest?".equals(text(a.getWindow().getDecorView(), R.id.topic_content))));
        View pair = row(comments, 0);
        assertEquals("Sleeping in on Sunday", text(pair, R.id.topic_comment_content));
        assertEquals("Reading by the window", text(pair, R.id.topic_comment_content1));
        assertEquals("A long walk outside", text(row(comments, 1), R.id.topic_comment_content));

        // Liking a comment counts it on the server and on the card; liking again takes it back.
        comments.getAdapter().getView(comments.getHeaderViewsCount(), pair, comments);
        pair.findViewById(R.id.topic_lover_layout).performClick();
        // The count is polled because it changes only after the server answers.
        assertTrue(await(() -> text(pair, R.id.topic_lover_number).startsWith("1")));
        // Read back as the reader, the first comment in the list, the newest one just liked, has
        // is_love set to 1.
        JsonObject first = api("/client2/v2/community/comment-list", reader, "comm_id", String.valueOf(post))
                .getAsJsonObject("data").getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals("1", first.get("is_love").getAsString());
        pair.findViewById(R.id.topic_lover_layout).performClick();
        assertTrue(await(() -> text(pair, R.id.topic_lover_number).startsWith("0")));
        assertFalse(a.isFinishing());
    }

    @Test
    public void aPullUpAndACommentOnADeletedPostLeaveNoScreenBusy() throws Exception {
        int choice = run.server.seedPost(AUTHOR, 2, "Best season?", "", "Spring", "Summer");
        int pk = run.server.seedPost(AUTHOR, 1, "Cats or dogs?", "", "Cats", "Dogs");
        int topic = run.server.seedPost(AUTHOR, 3, "How do you rest?", "");
        // One post of each type, each given ten comments.
        for (int post : new int[]{choice, pk, topic}) {
            for (int i = 1; i <= 10; i++) comment(post, author, "Comment number " + i);
        }
        FileUtils.setToken(reader);
        CommunityChoiceActivity c = open(CommunityChoiceActivity.class, choice).get();
        // A choice page shows ten comments; the dialog field is the screen's wait dialog.
        failOnADeletedPost(c, R.id.choice_comment_list, 10, choice, () -> c.dialog.isShowing());
        CommunityPKActivity p = open(CommunityPKActivity.class, pk).get();
        failOnADeletedPost(p, R.id.pk_comment_list, 10, pk, () -> p.dialog.isShowing());
        CommunityTopicActivity t = open(CommunityTopicActivity.class, topic).get();
        // A topic shows comments in pairs, so ten comments make five rows.
        failOnADeletedPost(t, R.id.topic_comment_list, 5, topic, () -> t.dialog.isShowing());
    }

    /**
     * With a full page of comments shown, the author deletes the post: the next pull-up and a
     * comment then fail, and neither leaves its indicator or the wait dialog up.
     */
    private void failOnADeletedPost(Activity a, int listId, int fullRows, int post, BooleanSupplier waiting) throws Exception {
        ListView comments = list(a, listId);
        // Waits for the first page and for the wait dialog to close, so the checks below concern
        // only the later calls.
        assertTrue(await(() -> rows(comments) == fullRows && !waiting.getAsBoolean()));
        // The author deletes the post through the server while the reader's screen stays open.
        api("/client2/v2/community/del-choice", author, "comm_id", String.valueOf(post));
        PullToRefreshListView pull = a.findViewById(listId);
        pullUp(a, listId);
        // The refresh indicator is up at once and must go down again after the failed load.
        assertTrue(pull.isRefreshing());
        assertTrue(await(() -> !pull.isRefreshing()));
        ((EditText) a.findViewById(R.id.topic_edit_comment)).setText("Still here, I hope");
        a.findViewById(R.id.topic_btn_send).performClick();
        // The wait dialog shows while the comment is sent and must close once the call fails.
        assertTrue(waiting.getAsBoolean());
        assertTrue(await(() -> !waiting.getAsBoolean()));
    }
}
