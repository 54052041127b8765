/*
 * Exercises VentActivity, the counsellor grid, against the test server. It covers sorting and
 * filtering from the filter panel, paging when the grid is scrolled to its end, the detail dialog
 * that starts a call, and the spinner when the server is gone. Calls go through a binder
 * registered in setUp whose makeCallWithOptions only records the callee in called, so a test can
 * check who was dialled. Grid cells are read by building views straight from the adapter, and
 * scroll events are fed to the grid's own listener, taken by reflection.
 */
package com.renvovel.knarfytrebil.player.consultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipProfile;
import com.csipsimple.service.SipService;
import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshGridView;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The older counsellor grid: sort panel, paging, detail dialog and a call through the SIP service. */
@RunWith(RobolectricTestRunner.class)
public class VentActivityTest {

    private static final String PHONE = "13800000005";
    private AppRun run;
    /**
     * A new list for each test, since JUnit creates a fresh instance for every test method; the
     * binder appends callees in call order.
     */
    private final List<String> called = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser(PHONE, "pw123456"));
        ShadowChoreographer.setPaused(true);
        Waits.onWifi();
        // The CSipSimple stand-in's service (its account receiver), bound with a binder that notes calls.
        Application app = RuntimeEnvironment.getApplication();
        // The service is created for what it registers on create, but a bind with the intent below
        // is answered by the recording stub, not by the service's own binder.
        Robolectric.buildService(SipService.class).create();
        // Robolectric matches bindService calls against this intent, so the action and package
        // must be the ones the activity binds with.
        Intent bind = new Intent("com.csipsimple.service.SipService").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, SipService.class), new ISipService.Stub() {
                    @Override
                    public void makeCallWithOptions(String callee, int accountId, Bundle options) {
                        called.add(callee);
                    }
                });
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /** Opened by intent through the manifest, as the host would. */
    static VentActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, VentActivity.class.getName());
        // Resolving through the package manager first makes the test fail if the manifest no
        // longer declares the activity.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        return Robolectric.buildActivity(VentActivity.class, intent).setup().get();
    }

    private static GridView grid(VentActivity a) {
        // The pull-to-refresh wrapper holds the real GridView, which carries the adapter and the
        // scroll listener.
        return ((PullToRefreshGridView) a.findViewById(R.id.gv_consultant)).getRefreshableView();
    }

    private static String name(GridView g, int position) {
        return ((TextView) g.getAdapter().getView(position, null, g).findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void sortsPagesAndCallsFromTheDetailDialog() throws Exception {
        // Prices 2, 5 and 3 put the price-5, price-3 and price-2 counsellors in that order when
        // sorted by highest price. The price-5 one is offline, so the availability filter drops
        // it.
        int cheap = run.server.seedCounselor("Lin", "Listens well", 2, true, "family", "study");
        run.server.seedCounselor("Zhou", "Quiet", 5, false);
        run.server.seedCounselor("Wang", "Warm", 3, true);
        VentActivity a = open();
        GridView g = grid(a);
        assertTrue(Waits.await(() -> g.getAdapter() != null && g.getAdapter().getCount() == 3));
        assertEquals(View.VISIBLE, a.findViewById(R.id.llFilter).getVisibility());

        // Sort panel: "price highest" reorders the grid and shows prices instead of order counts.
        a.findViewById(R.id.llFilter).performClick();
        // The panel opens from llFilter, and picking the highest price sets the label and reloads
        // the grid.
        a.findViewById(R.id.ll_price_decrease).performClick();
        assertEquals("价格最高", ((TextView) a.findViewById(R.id.tvFilter)).getText().toString());
        assertTrue(Waits.await(() -> "咨询师: Zhou".equals(name(g, 0))));
        assertEquals("咨询师: Wang", name(g, 1));
        assertEquals("咨询师: Lin", name(g, 2));
        // Cell 2 is the cheapest counsellor, priced at 2: this sort shows the price per minute and
        // hides the order count.
        View cell = g.getAdapter().getView(2, null, g);
        assertEquals("2元/分", ((TextView) cell.findViewById(R.id.tv_price)).getText().toString());
        assertEquals(View.GONE, cell.findViewById(R.id.tv_order_count).getVisibility());
        // "Only available" leaves the offline counsellor out.
        a.findViewById(R.id.llFilter).performClick();
        // Two counsellors remain, and the next checks expect the price-2 one at position 0.
        a.findViewById(R.id.ll_not_busy).performClick();
        assertTrue(Waits.await(() -> g.getAdapter().getCount() == 2));

        // Detail dialog: skills and introduction load; calling places a SIP call to the counsellor.
        g.performItemClick(null, 0, 0);
        assertEquals("咨询师: Lin", name(g, 0));
        Dialog d = ShadowDialog.getLatestDialog();
        // The intro is polled until it is non-empty, because it arrives from the server after the
        // dialog shows.
        assertTrue(Waits.await(() -> ((TextView) d.findViewById(R.id.tv_intro)).getText().length() > 0));
        assertEquals("Listens well", ((TextView) d.findViewById(R.id.tv_intro)).getText().toString());
        ListAdapter skills = ((GridView) d.findViewById(R.id.gv_skill)).getAdapter();
        assertEquals(2, skills.getCount());
        assertEquals("family", skills.getItem(0));
        d.findViewById(R.id.tv_call).performClick();
        // The call reaches the recording binder asynchronously, so the callee is polled. It must
        // be the letter c followed by the counsellor id.
        assertTrue(Waits.await(() -> !called.isEmpty()));
        assertEquals("c" + cheap, called.get(0));
        assertTrue(!d.isShowing());
        // After the call the dialog is closed, and the application's map holds the called
        // counsellor's id as a string.
        assertEquals(String.valueOf(cheap), PlayApplication.getMyApplication().getMap().get("consultantId"));
        // The SIP account table must hold at least one account, and its acc_id ends with the
        // domain checked below.
        try (Cursor c = a.getContentResolver().query(SipProfile.ACCOUNT_URI, new String[]{"acc_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(0).endsWith("@sip.example>"));
        }
    }

    @Test
    public void loadsTheNextPageAtTheEndOfTheGrid() throws Exception {
        // Twelve counsellors make two pages: ten on the first and two on the second.
        for (int i = 0; i < 12; i++) run.server.seedCounselor("C" + i, "", 1, true);
        VentActivity a = open();
        GridView g = grid(a);
        // Ten counsellors and the load-more cell.
        assertTrue(Waits.await(() -> g.getAdapter() != null && g.getAdapter().getCount() == 11));
        // Position 10 is the load-more cell, a FooterView rather than a counsellor.
        assertTrue(g.getAdapter().getView(10, null, g) instanceof FooterView);

        // Scrolled to the end: the second page replaces the load-more cell.
        AbsListView.OnScrollListener scroll = scrollListener(g);
        // Reports items 0 to 10 visible out of 11, then an idle scroll state; together these tell
        // the grid it has reached its end, and it loads the next page.
        scroll.onScroll(g, 0, 11, 11);
        scroll.onScrollStateChanged(g, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The two counsellors of page two replace the footer: 10 + 2 = 12 rows, the last of them
        // C11.
        assertTrue(Waits.await(() -> g.getAdapter().getCount() == 12));
        assertEquals("咨询师: C11", name(g, 11));
    }

    @Test
    public void aSortChangeThatCannotReachTheServerStopsTheSpinner() throws Exception {
        run.server.seedCounselor("Lin", "Listens well", 2, true);
        VentActivity a = open();
        GridView g = grid(a);
        assertTrue(Waits.await(() -> g.getAdapter() != null && g.getAdapter().getCount() == 1));

        // The network is lost, then another sort is chosen.
        run.server.shutdown();
        a.findViewById(R.id.llFilter).performClick();
        a.findViewById(R.id.ll_price_decrease).performClick();
        // The spinner shows right after the choice; once the latest dialog has closed, the spinner
        // must be hidden too.
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressBar).getVisibility());
        assertTrue(Waits.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
    }

    private static AbsListView.OnScrollListener scrollListener(GridView g) throws Exception {
        // The listener lives in AbsListView's private mOnScrollListener field and is read by
        // reflection, because the grid has no getter for it.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        return (AbsListView.OnScrollListener) f.get(g);
    }
}
