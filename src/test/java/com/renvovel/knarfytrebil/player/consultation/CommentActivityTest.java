/*
 * Exercises CommentActivity in the two modes chosen by the lookComment extra. In editing mode,
 * sending requires all four rating bars to be set and any text to have at least two characters. In
 * read-only mode, the saved rating is loaded back from the server. Each test starts a fresh AppRun
 * with a signed-in user and a seeded counsellor. Stars are entered by clicking a child of each
 * QHRatingBar, and send() presses the send button. The second test shows the server refusing a
 * second rating of the same order.
 */
package com.renvovel.knarfytrebil.player.consultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.view.QHRatingBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rating a call on four bars with optional text, and seeing a rating read-only. */
@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

    private static final String PHONE = "13800000001";
    /**
     * The order matters for the messages: with no bar set, the toast names the first bar; with the
     * first three set, it names the fourth.
     */
    private static final int[] BARS = {R.id.articulation, R.id.professional_attitude, R.id.professional_level, R.id.effective};
    private AppRun run;
    private int lin;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser(PHONE, "pw123456"));
        lin = run.server.seedCounselor("Lin", "Listens well", 3, true);
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /**
     * false gives the editable form; true gives the read-only view of whatever was saved for that
     * order number.
     */
    private static CommentActivity open(String sn, boolean look) {
        return Robolectric.buildActivity(CommentActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
                .putExtra("order_sn", sn).putExtra("name", "Lin").putExtra("avatar", "").putExtra("lookComment", look)).setup().get();
    }

    private static void send(CommentActivity screen) {
        screen.findViewById(R.id.to_send).performClick();
    }

    @Test
    public void needsAllFourBarsAndTwoCharactersOfTextIfAnyThenShowsTheRatingReadOnly() throws Exception {
        String sn = run.server.seedOrder(PHONE, lin, 300, 0);
        CommentActivity screen = open(sn, false);
        send(screen);
        assertEquals("语言清晰未填写,请完善", ShadowToast.getTextOfLatestToast());
        // Stars 5, 4, 3, 2; the last bar left empty first.
        for (int i = 0; i < 3; i++) ((QHRatingBar) screen.findViewById(BARS[i])).getChildAt(4 - i).performClick();
        send(screen);
        assertEquals("沟通有效未填写,请完善", ShadowToast.getTextOfLatestToast());
        ((QHRatingBar) screen.findViewById(BARS[3])).getChildAt(1).performClick();
        EditText text = screen.findViewById(R.id.et_comment);
        // A single character is refused, while no text at all is accepted, as the second test
        // shows.
        text.setText("a");
        send(screen);
        assertEquals("请不要少于2个字", ShadowToast.getTextOfLatestToast());

        text.setText("Very helpful");
        send(screen);
        // The send goes to the server before the screen closes, so the test polls for finishing;
        // success sets result code 200.
        assertTrue(Waits.await(screen::isFinishing));
        assertEquals(200, shadowOf(screen).getResultCode());
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());

        // Read-only: the saved bars and text, nothing to send.
        CommentActivity look = open(sn, true);
        // The saved rating arrives asynchronously. The test waits for the text before reading the
        // bars and expects the same 5, 4, 3, 2 entered above.
        assertTrue(Waits.await(() -> "Very helpful".equals(((EditText) look.findViewById(R.id.et_comment)).getText().toString())));
        int[] stars = new int[4];
        for (int i = 0; i < 4; i++) stars[i] = ((QHRatingBar) look.findViewById(BARS[i])).getStars_rating();
        assertEquals("[5, 4, 3, 2]", java.util.Arrays.toString(stars));
        assertEquals(View.GONE, look.findViewById(R.id.to_send).getVisibility());
        assertFalse(look.findViewById(R.id.et_comment).isEnabled());
    }

    @Test
    public void textIsOptionalAndACallIsRatedOnce() throws Exception {
        String sn = run.server.seedOrder(PHONE, lin, 300, 0);
        CommentActivity screen = open(sn, false);
        // Child 2 gives every bar 3 stars, with the text left empty.
        for (int bar : BARS) ((QHRatingBar) screen.findViewById(bar)).getChildAt(2).performClick();
        send(screen);
        assertTrue(Waits.await(screen::isFinishing));

        CommentActivity again = open(sn, false);
        for (int bar : BARS) ((QHRatingBar) again.findViewById(bar)).getChildAt(2).performClick();
        send(again);
        // The refusal text comes from the server's answer. String.valueOf turns a missing toast
        // into "null", so the comparison cannot throw while the test polls.
        assertTrue(Waits.await(() -> "already rated".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertFalse(again.isFinishing());
    }
}
