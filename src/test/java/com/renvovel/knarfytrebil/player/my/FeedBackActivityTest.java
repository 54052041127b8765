/*
 * Drives FeedBackActivity, whose ListView holds chat bubbles as FeedBackBean items and starts with
 * the guidance text. Typed text is trimmed to pick a canned reply for 1 to 4, and the reply is
 * posted after a delay on the main looper. Any other non-empty text goes to the AppRun server, and
 * the thanks bubble is added only when the server accepts. Empty text raises a toast and adds
 * nothing. A refused send closes the wait dialog, keeps the text in the field and adds no bubble.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Feedback as a chat: canned answers to "1" to "4", other text goes to the server. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser("13800000001", "abc12345"));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /**
     * Reads the bean behind row i rather than a view, so it works before the list is laid out.
     */
    private static String bubble(ListView lv, int i) {
        return ((FeedBackBean) lv.getAdapter().getItem(i)).getContent();
    }

    private static void send(FeedBackActivity a, String text) {
        ((EditText) a.findViewById(R.id.et_content)).setText(text);
        a.findViewById(R.id.tv_send).performClick();
    }

    @Test
    public void cannedAnswersAndSentFeedback() throws Exception {
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_feedback);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(a.getString(R.string.guidance), bubble(lv, 0));

        // " 2 " is trimmed to the second question; the answer follows half a second later.
        send(a, " 2 ");
        // Idling 600 ms runs the reply posted 500 ms after the send; read earlier, the list would
        // show only the user's bubble.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(3, lv.getAdapter().getCount());
        // The user's bubble keeps the untrimmed text; only the matching uses the trimmed value.
        assertEquals(" 2 ", bubble(lv, 1));
        assertEquals(a.getString(R.string.reply_2), bubble(lv, 2));
        // The field is cleared once its text becomes a bubble.
        assertEquals("", ((EditText) a.findViewById(R.id.et_content)).getText().toString());

        // Empty text is refused without a bubble.
        send(a, "");
        assertEquals("反馈意见不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(3, lv.getAdapter().getCount());

        // Other text is sent to the server; when it accepts, the thanks follows.
        send(a, "The call dropped");
        // Five bubbles are guidance, " 2 ", its reply, the sent text and the thanks, so the count
        // proves both new bubbles arrived.
        assertTrue(AppRun.await(() -> lv.getAdapter().getCount() == 5));
        assertEquals("The call dropped", bubble(lv, 3));
        assertEquals(a.getString(R.string.reply_5), bubble(lv, 4));
    }

    @Test
    public void refusedFeedbackKeepsTheText() throws Exception {
        // Set before the activity is built, so the send carries a token the server refuses.
        FileUtils.setToken("stale");
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_feedback);
        send(a, "Hello there");
        // The wait dialog closes when the server's answer arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppRun.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // Only the guidance bubble remains, because a refused send adds neither the user's bubble
        // nor a reply.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Hello there", ((EditText) a.findViewById(R.id.et_content)).getText().toString());
    }
}
