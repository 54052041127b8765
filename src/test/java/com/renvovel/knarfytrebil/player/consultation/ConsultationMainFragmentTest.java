/*
 * Tests the consultation tab inside TelluMainActivity, where a PullToRefreshListView shows
 * counsellors from the AppRun server's search. Rows are read by building views straight from the
 * adapter under the list's headers. The sort choices come from a popup RadioGroup, and each choice
 * sends a new search. A row's call button either starts a call or opens the bill of an unpaid
 * order. The other tests cover paging after leaving a sort, and header views after a refused
 * search. Setup picks a role, signs in, grants the microphone permission, pauses the shadow
 * Choreographer and applies Waits.onWifi.
 */
package com.renvovel.knarfytrebil.player.consultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The consultation tab: the counsellor list from the server, its sorts, and calling from a row. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationMainFragmentTest {

    private static final String PHONE = "13800000001";
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // The role choice is stored before TelluMainActivity is built, so the activity reads it
        // during setup.
        FileUtils.setRoleChoose("1");
        FileUtils.setToken(run.server.addUser(PHONE, "pw123456"));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the shadow Choreographer paused, frame callbacks do not run by themselves while the
        // tests step through list updates.
        ShadowChoreographer.setPaused(true);
        Waits.onWifi();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /**
     * With header views present, getAdapter returns a HeaderViewListAdapter. Unwrapping it makes
     * position 0 the first counsellor instead of a header.
     */
    private static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static String name(ListView list, int position) {
        // A fresh row view is built from the adapter each time, so reading a name does not depend
        // on which rows are laid out on screen.
        return ((TextView) rows(list).getView(position, null, list).findViewById(R.id.consultantName)).getText().toString();
    }

    @Test
    public void listsCounsellorsSortsThemAndCallsOrAsksToPayFirst() throws Exception {
        int offline = run.server.seedCounselor("Zhou", "Quiet", 2, false, "study");
        int online = run.server.seedCounselor("Lin", "Listens well", 3, true, "family");
        // Zhou has had a call (of no length, so nothing to pay).
        run.server.seedOrder(PHONE, offline, 0, 0);
        TelluMainActivity main = Robolectric.buildActivity(TelluMainActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.listView)).getRefreshableView();

        // The default order puts online counsellors first.
        assertTrue(Waits.await(() -> rows(list).getCount() >= 2));
        assertEquals("Lin", name(list, 0));
        assertEquals("Zhou", name(list, 1));

        // Sorting by calls asks the search with type 2: Zhou (one call) comes first.
        main.findViewById(R.id.mainSelectShow).performClick();
        // Checking a button in the popup group is what triggers the new search; the list is then
        // polled until Zhou leads.
        findPopupGroup().check(R.id.qingtingMax);
        assertTrue(Waits.await(() -> rows(list).getCount() >= 2 && "Zhou".equals(name(list, 0))));

        // Back to the default order, then a call from Lin's row: no open order, so the call starts.
        main.findViewById(R.id.mainSelectShow).performClick();
        findPopupGroup().check(R.id.defaultOrder);
        assertTrue(Waits.await(() -> rows(list).getCount() >= 2 && "Lin".equals(name(list, 0))));
        // The click listener comes with the view that getView builds, so clicking on a freshly
        // built row reaches the same handler.
        rows(list).getView(0, null, list).findViewById(R.id.callImage).performClick();
        Intent call = Waits.nextStarted();
        assertEquals(CallingActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(String.valueOf(online), call.getStringExtra("counselorId"));

        // An ended call still unpaid: the next call opens its bill instead.
        String sn = run.server.seedOrder(PHONE, online, 125, 0);
        rows(list).getView(0, null, list).findViewById(R.id.callImage).performClick();
        Intent pay = Waits.nextStarted();
        assertEquals(CallingPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(sn, pay.getStringExtra("orderId"));
        assertEquals(9f, pay.getFloatExtra("money", 0), 0.001f);
        assertEquals("00:02:05", pay.getStringExtra("time"));
    }

    @Test
    public void backFromASortListsPageOneOnce() throws Exception {
        // 13 counsellors give more than one page, and the first page holds exactly 10, as the next
        // wait expects.
        for (int i = 0; i < 13; i++) {
            run.server.seedCounselor("C" + i, "Listens", 2, true, "study");
        }
        TelluMainActivity main = Robolectric.buildActivity(TelluMainActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.listView)).getRefreshableView();
        assertTrue(Waits.await(() -> rows(list).getCount() == 10));

        // Tapped as a user does (the group's check() also reports the button it unchecks).
        main.findViewById(R.id.mainSelectShow).performClick();
        // Clicking the button, unlike check(), produces a single change, like a user's tap.
        findPopupGroup().findViewById(R.id.qingtingMax).performClick();
        assertTrue(Waits.await(() -> main.findViewById(R.id.newBack).getVisibility() == View.VISIBLE));
        // Going back reloads page 1. A second answer to that request appended to the list would
        // give 20 rows instead of 10.
        main.findViewById(R.id.newBack).performClick();

        // Page 1 arrives, then some turns more for any second answer to it.
        assertTrue(Waits.await(() -> main.findViewById(R.id.newBack).getVisibility() != View.VISIBLE
                && rows(list).getCount() >= 10 && !ShadowDialog.getLatestDialog().isShowing()));
        // The predicate counts its own calls and turns true on the 25th. Its result is ignored:
        // the loop only gives a late duplicate answer time to arrive.
        int[] turns = {0};
        Waits.await(() -> ++turns[0] == 25);
        assertEquals(10, rows(list).getCount());
    }

    @Test
    public void backFromARefusedSearchShowsBothHeadersAgain() throws Exception {
        run.server.seedCounselor("Lin", "Listens well", 3, true, "family");
        TelluMainActivity main = Robolectric.buildActivity(TelluMainActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.listView)).getRefreshableView();
        assertTrue(Waits.await(() -> rows(list).getCount() >= 1));
        // Both headers and the pull-to-refresh list's own.
        assertEquals(3, list.getHeaderViewsCount());

        // Signed out elsewhere meanwhile: the search is refused, then the user goes back.
        FileUtils.setToken("forgotten");
        EditText search = main.findViewById(R.id.searchEdit);
        search.setText("Lin");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Waits.await(() -> "please log in".equals(ShadowToast.getTextOfLatestToast())));
        main.findViewById(R.id.newBack).performClick();
        // After going back from the failed search, the count is still 3, with no header lost or
        // added twice.
        assertEquals(3, list.getHeaderViewsCount());
    }

    /** The sort menu's choices, in the popup the tab keeps. */
    private static RadioGroup findPopupGroup() {
        // The tab's sort menu is the most recent popup the application showed, so it must be
        // opened just before this is called.
        android.widget.PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(R.id.radioGroup);
    }
}
