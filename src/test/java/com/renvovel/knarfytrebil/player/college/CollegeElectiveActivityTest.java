/*
 * Exercises the elective picker against a test server run by AppRun, with a fresh user registered
 * and its token saved before each test. Electives are seeded on the server, and the activity loads
 * them asynchronously into a grid, so the test waits for the adapter before reading cells.
 * Selecting means clicking the checkbox in an adapter-built cell; the selected count, the
 * allowance text and refusal toasts are compared after each click. Saving is checked three ways:
 * the screen finishes, one local change-major broadcast is sent, and a second instance reloads the
 * saved choices from the server.
 */
package com.renvovel.knarfytrebil.player.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Choosing electives: the allowance the server gives, saving the new ones, and the reload it asks for. */
@RunWith(RobolectricTestRunner.class)
public class CollegeElectiveActivityTest {

    /**
     * A new instance per test keeps seeded data apart between tests; it is closed in tearDown.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // addUser returns the token the app then sends with its requests, so it must be saved
        // before any activity is built.
        FileUtils.setToken(run.server.addUser("13800000007", "pw"));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /** The grid's cell at a position, as the grid builds it. */
    private static View cell(CollegeElectiveActivity a, int position) {
        GridView grid = a.findViewById(R.id.gridView);
        // A null convertView makes the adapter build a new cell on each call, so the grid never
        // needs to be measured or laid out for the test to reach a cell.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String text(CollegeElectiveActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void choosingUpToTheAllowanceAndSavingReloadsTheCourses() throws Exception {
        run.server.seedElective("Psychology");
        run.server.seedElective("Education");
        run.server.seedElective("Management");
        List<Intent> told = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent);
            }
        }, new IntentFilter("com.renvovel.college._CHANGE_MAJOR"));

        CollegeElectiveActivity a = Robolectric.buildActivity(CollegeElectiveActivity.class).setup().get();
        // The electives arrive from the server off the main thread, so the grid has no adapter
        // right after setup.
        assertTrue(AppRun.await(() -> ((GridView) a.findViewById(R.id.gridView)).getAdapter() != null));
        ListAdapter grid = ((GridView) a.findViewById(R.id.gridView)).getAdapter();
        assertEquals(3, grid.getCount());
        // Three electives are seeded but the server allows two, so the allowance text starts with
        // a count of 2.
        assertTrue(text(a, R.id.tvSurplusNum).startsWith("你还可以选择2门选修课"));
        // The cell title shows only the first character of the elective name: "Psychology" becomes
        // "P".
        assertEquals("P", ((TextView) cell(a, 0).findViewById(R.id.tvTitle)).getText().toString());

        // Two fit the allowance; a third is refused and stays unchecked.
        ((CheckBox) cell(a, 0).findViewById(R.id.rbAdd)).performClick();
        ((CheckBox) cell(a, 1).findViewById(R.id.rbAdd)).performClick();
        // Two clicks use up the allowance of 2 exactly.
        assertEquals("已选择 2 门课程", text(a, R.id.tvSelectNum));
        CheckBox third = cell(a, 2).findViewById(R.id.rbAdd);
        third.performClick();
        // A click past the allowance is undone: the box ends unchecked and the refusal toast is
        // shown.
        assertFalse(third.isChecked());
        assertEquals("不能再选了", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.btnSave).performClick();
        // Saving goes through the server, so the test waits for the finish before checking the
        // toast and the single broadcast.
        assertTrue(AppRun.await(a::isFinishing));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, told.size());

        // Chosen ones come back added and locked, and no allowance is left.
        CollegeElectiveActivity again = Robolectric.buildActivity(CollegeElectiveActivity.class).setup().get();
        assertTrue(AppRun.await(() -> ((GridView) again.findViewById(R.id.gridView)).getAdapter() != null));
        CheckBox first = cell(again, 0).findViewById(R.id.rbAdd);
        assertTrue(first.isChecked());
        // Saved electives come back checked and disabled, so they cannot be removed on a later
        // visit.
        assertFalse(first.isEnabled());
        assertEquals("已选择 2 门课程", text(again, R.id.tvSelectNum));
        // With no allowance left, the surplus view shows a fixed message instead of a remaining
        // count.
        assertEquals("您需再有一门课程修满5学分才可增选课程。", text(again, R.id.tvSurplusNum));

        // Saving with nothing new only closes.
        again.findViewById(R.id.btnSave).performClick();
        // With nothing new selected, saving finishes at once without waiting on the server, and
        // told stays at 1, so no second broadcast is sent.
        assertTrue(again.isFinishing());
        assertEquals(1, told.size());
    }

    @Test
    public void unselectingGivesThePlaceBack() throws Exception {
        run.server.seedElective("Psychology");
        CollegeElectiveActivity a = Robolectric.buildActivity(CollegeElectiveActivity.class).setup().get();
        assertTrue(AppRun.await(() -> ((GridView) a.findViewById(R.id.gridView)).getAdapter() != null));
        CheckBox box = cell(a, 0).findViewById(R.id.rbAdd);
        box.performClick();
        // Each click toggles the same slot: the count goes from 0 to 1 and back to 0, returning
        // the place to the allowance.
        assertEquals("已选择 1 门课程", text(a, R.id.tvSelectNum));
        box.performClick();
        assertEquals("已选择 0 门课程", text(a, R.id.tvSelectNum));
        a.findViewById(R.id.btnSave).performClick();
        // Nothing is left selected, so saving closes immediately, as in the no-change case above.
        assertTrue(a.isFinishing());
    }
}
