/*
 * Runs MyMsgActivity and MyMsgDetailActivity against seeded notices, reading each tab's rows
 * through static helpers that EnchargeMoneyActivityTest also uses. The helpers find a tab's
 * MsgFragment by its index in the fragment manager and unwrap the adapter from inside the header
 * and footer. They then build row i with getView and read its text and colour. The tests cover
 * newest-first order and the per-type pages, and opening and deleting a notice through its confirm
 * dialog. They also cover the more-menu actions that mark all read and clear all, and a
 * pull-to-refresh against an unreachable server that must stop spinning and keep the rows.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshListView;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The message box: three tabs of notices, the detail screen, mark read, delete. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {

    private static final String PHONE = "13800000001";
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser(PHONE, "abc12345"));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /** The notices a tab's list shows (the list wraps them with its header and footer). */
    static ListAdapter list(MyMsgActivity a, int page) {
        // Relies on the fragment manager listing the pages in tab order: 0 all, 1 transactions, 2
        // system. Any other fragment added to the activity would shift these indexes.
        MsgFragment f = (MsgFragment) a.getSupportFragmentManager().getFragments().get(page);
        ListView lv = ((PullToRefreshListView) f.getView().findViewById(R.id.lv_msg)).getRefreshableView();
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    static int rows(ListAdapter notices) {
        return notices.getCount();
    }

    static String content(ListAdapter notices, int i) {
        return ((TextView) notices.getView(i, null, null).findViewById(R.id.tv_content)).getText().toString();
    }

    /** Unread notices are drawn dark, read ones light grey. */
    static boolean unread(ListAdapter notices, int i) {
        // Compares with the exact colour the adapter sets for unread; any other colour, a theme
        // default included, counts as read.
        return ((TextView) notices.getView(i, null, null).findViewById(R.id.tv_content)).getCurrentTextColor() == Color.parseColor("#787878");
    }

    @Test
    public void tabsShowTheirNoticesAndDetailDeletesOne() throws Exception {
        run.server.seedNotice(PHONE, 1, "Welcome");
        run.server.seedNotice(PHONE, 2, "Order paid");
        MyMsgActivity box = Robolectric.buildActivity(MyMsgActivity.class).setup().get();
        // The all page lists both seeded notices, whatever their type.
        assertTrue(AppRun.await(() -> rows(list(box, 0)) == 2));
        assertEquals("newest first", "Order paid", content(list(box, 0), 0));
        // Page 1 is transactions (type 2), page 2 system notices (type 1).
        assertTrue(AppRun.await(() -> rows(list(box, 1)) == 1 && rows(list(box, 2)) == 1));
        assertEquals("Order paid", content(list(box, 1), 0));
        assertEquals("Welcome", content(list(box, 2), 0));
        box.findViewById(R.id.tv_sys).performClick();
        // The system tab button moves the pager to page 2.
        assertEquals(2, ((ViewPager) box.findViewById(R.id.viewpager)).getCurrentItem());

        // "Details" on the system notice opens it; opening marks it read; deleting closes it.
        ListAdapter sys = list(box, 2);
        // A row built without a parent still has its detail button wired, so the click starts the
        // detail screen.
        View row = sys.getView(0, null, null);
        row.findViewById(R.id.tv_detail).performClick();
        Intent open = AppRun.nextStarted();
        assertEquals(MyMsgDetailActivity.class.getName(), open.getComponent().getClassName());
        // The detail activity is built from the captured Intent, so it receives whatever extras
        // the row put in it.
        MyMsgDetailActivity detail = Robolectric.buildActivity(MyMsgDetailActivity.class, open).setup().get();
        View delete = detail.findViewById(R.id.iv_delete);
        // The delete icon shows only once the detail has loaded, so waiting for it also waits for
        // the content.
        assertTrue(AppRun.await(() -> delete.getVisibility() == View.VISIBLE));
        assertEquals("Welcome", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
        delete.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_ok).performClick();
        // Finishing follows the server's answer to the delete, hence the wait.
        assertTrue(AppRun.await(detail::isFinishing));

        // A new box loads from the server, so one remaining row proves the delete reached the
        // server and not just the screen.
        MyMsgActivity again = Robolectric.buildActivity(MyMsgActivity.class).setup().get();
        assertTrue(AppRun.await(() -> rows(list(again, 0)) == 1));
        assertEquals("Order paid", content(list(again, 0), 0));
    }

    @Test
    public void markAllReadAndClearAll() throws Exception {
        run.server.seedNotice(PHONE, 2, "Order paid");
        MyMsgActivity box = Robolectric.buildActivity(MyMsgActivity.class).setup().get();
        assertTrue(AppRun.await(() -> rows(list(box, 0)) == 1));
        assertTrue(unread(list(box, 0), 0));

        box.findViewById(R.id.iv_more).performClick();
        // The menu opens as a dialog, so the latest dialog is that menu.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mark_read).performClick();
        assertTrue("the list reloads as read", AppRun.await(() -> rows(list(box, 0)) == 1
                && !unread(list(box, 0), 0)));

        box.findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_clear).performClick();
        // The fragment is kept rather than the adapter because the empty view lives in the
        // fragment's own layout.
        MsgFragment all = (MsgFragment) box.getSupportFragmentManager().getFragments().get(0);
        assertTrue("an empty box shows the empty view",
                AppRun.await(() -> all.getView().findViewById(R.id.tv_no_result).getVisibility() == View.VISIBLE));
    }

    @Test
    public void aFailedPullToRefreshStopsSpinning() throws Exception {
        run.server.seedNotice(PHONE, 2, "Order paid");
        MyMsgActivity box = Robolectric.buildActivity(MyMsgActivity.class).setup().get();
        assertTrue(AppRun.await(() -> rows(list(box, 0)) == 1 && rows(list(box, 1)) == 1));
        MsgFragment all = (MsgFragment) box.getSupportFragmentManager().getFragments().get(0);
        PullToRefreshListView pull = all.getView().findViewById(R.id.lv_msg);

        // No server listens on port 1 of the loopback address here, so the next requests fail to
        // connect; the failing refresh shows that the property is read per request.
        System.setProperty("player.server", "http://127.0.0.1:1");
        pull.setRefreshing();
        assertTrue(AppRun.await(() -> !pull.isRefreshing()));
        assertEquals("网络不能连接", ShadowToast.getTextOfLatestToast());
        // The failed refresh leaves the earlier rows in place.
        assertEquals(1, rows(list(box, 0)));
    }
}
