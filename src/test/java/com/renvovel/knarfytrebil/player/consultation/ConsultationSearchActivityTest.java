/*
 * Drives the counsellor search screen against the server that AppRun seeds. Text typed into the
 * search box fills a result grid, and each pick opens a dialog and adds the counsellor to a
 * history grid. That history survives a new instance of the screen, and the clear button empties
 * it once its confirmation is accepted. A second test follows a pick to the dialog's call button:
 * with an unpaid order on the server it opens the bill screen, and destroying the screen releases
 * its bound service connection. Each test builds a fresh AppRun, signs in one seeded user by
 * storing its token, and closes the run afterwards.
 */
package com.renvovel.knarfytrebil.player.consultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Searching counsellors by name from the older grid, with the kept search history. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationSearchActivityTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser("13800000006", "pw123456"));
        // Pauses Choreographer frame callbacks, so view animations do not advance on their own
        // while the tests poll the main looper.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /**
     * Asks the adapter for a new row view at the position instead of reading a child of the grid,
     * so the name is readable without a layout pass.
     */
    private static String name(GridView g, int position) {
        return ((TextView) g.getAdapter().getView(position, null, g).findViewById(R.id.tv_name)).getText().toString();
    }

    /**
     * Types the key, then waits for the result grid to be visible with at least one row. It then
     * clicks the row at the given position and checks that the dialog the click opens is showing.
     * Dismissing that dialog leaves the screen ready for the next pick.
     */
    private static void pick(ConsultationSearchActivity s, String key, int position) throws Exception {
        EditText et = s.findViewById(R.id.et_search);
        GridView result = s.findViewById(R.id.gv_result);
        et.setText(key);
        assertTrue(Waits.await(() -> result.getVisibility() == View.VISIBLE && result.getAdapter().getCount() > 0));
        result.performItemClick(null, position, position);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.dismiss();
    }

    @Test
    public void findsByNameAndKeepsEachPickedCounsellorOnceNewestFirst() throws Exception {
        // Two of the names begin with "Li" and one does not, which is what the search for "Li"
        // below separates.
        run.server.seedCounselor("Lin", "", 2, true);
        run.server.seedCounselor("Li Ming", "", 3, false);
        run.server.seedCounselor("Zhou", "", 4, true);
        // The grid's search button opens this screen.
        VentActivity vent = VentActivityTest.open();
        vent.findViewById(R.id.consultant_search).performClick();
        Intent next = Waits.nextStarted();
        assertEquals(ConsultationSearchActivity.class.getName(), next.getComponent().getClassName());
        // The screen is built from the intent the grid actually started, so it gets the same
        // extras a real launch would.
        ActivityController<ConsultationSearchActivity> c = Robolectric.buildActivity(ConsultationSearchActivity.class, next).setup();
        ConsultationSearchActivity s = c.get();
        GridView history = s.findViewById(R.id.gv_history);
        // A newly added user starts with no history.
        assertEquals(0, history.getAdapter().getCount());

        // "Li" finds Lin and Li Ming, not Zhou.
        EditText et = s.findViewById(R.id.et_search);
        et.setText("Li");
        GridView result = s.findViewById(R.id.gv_result);
        // Results appear without any submit action; the wait covers the time the query takes to
        // come back.
        assertTrue(Waits.await(() -> result.getVisibility() == View.VISIBLE && result.getAdapter().getCount() == 2));
        assertEquals(View.GONE, s.findViewById(R.id.ll_history).getVisibility());
        // A name nobody has: an empty result.
        et.setText("Qian");
        assertTrue(Waits.await(() -> result.getAdapter().getCount() == 0));

        // Picked Lin, then Zhou, then Lin again: history holds each once, the latest first.
        pick(s, "Lin", 0);
        pick(s, "Zhou", 0);
        pick(s, "Lin", 0);
        // Clearing the box brings the history back. Traced, the picks go [Lin], then [Zhou, Lin],
        // then [Lin, Zhou]: the second Lin is moved to the front, not added again, so the count is
        // 2 and not 3.
        et.setText("");
        assertEquals(View.VISIBLE, s.findViewById(R.id.ll_history).getVisibility());
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("咨询师: Lin", name(history, 0));
        assertEquals("咨询师: Zhou", name(history, 1));

        // Kept across visits.
        c.pause().stop().destroy();
        // A new instance shows the same two entries, so the history is stored outside the activity
        // instead of in its fields.
        ConsultationSearchActivity again = Robolectric.buildActivity(ConsultationSearchActivity.class, next).setup().get();
        GridView kept = again.findViewById(R.id.gv_history);
        assertEquals(2, kept.getAdapter().getCount());

        // Clearing asks first, then empties the history.
        again.findViewById(R.id.clear).performClick();
        // The confirmation is a platform AlertDialog, found through Robolectric's record of the
        // last one shown.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Waits.await(() -> kept.getAdapter().getCount() == 0));
    }

    @Test
    public void callingWithAnUnpaidCallOpensItsBillAndLeavingLetsGoOfTheCallService() throws Exception {
        int lin = run.server.seedCounselor("Lin", "", 2, true);
        // The time the bill shows below, 00:02:05, is this 125 read as seconds: 2 × 60 + 5.
        String sn = run.server.seedOrder("13800000006", lin, 125, 0);
        // Built without an intent this time, so reaching the bill does not depend on extras from
        // the grid.
        ActivityController<ConsultationSearchActivity> c = Robolectric.buildActivity(ConsultationSearchActivity.class).setup();
        ConsultationSearchActivity s = c.get();
        ((EditText) s.findViewById(R.id.et_search)).setText("Lin");
        GridView result = s.findViewById(R.id.gv_result);
        assertTrue(Waits.await(() -> result.getAdapter().getCount() == 1));
        result.performItemClick(null, 0, 0);
        View call = ShadowDialog.getLatestDialog().findViewById(R.id.tv_call);
        // Waits until the dialog has set a tag on its call view, the sign here that its data has
        // arrived.
        assertTrue(Waits.await(() -> call.getTag() != null));
        // A refused order check (a stale sign-in) says why and opens nothing.
        String token = FileUtils.getToken();
        // A token the server does not accept makes the order check fail; the real token is put
        // back before the next click.
        FileUtils.setToken("stale");
        call.performClick();
        assertTrue(Waits.await(() -> "please log in".equals(ShadowToast.getTextOfLatestToast())));
        FileUtils.setToken(token);
        call.performClick();
        Intent pay = Waits.nextStarted();
        assertEquals(CallingPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(sn, pay.getStringExtra("orderId"));
        assertEquals("00:02:05", pay.getStringExtra("time"));

        Application app = RuntimeEnvironment.getApplication();
        // One binding while the screen is alive and none after it is destroyed, so the screen
        // unbinds in its own teardown.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        c.pause().stop().destroy();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }
}
