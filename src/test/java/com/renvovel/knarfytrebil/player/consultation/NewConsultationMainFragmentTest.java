/*
 * Hosts NewConsultationMainFragment in a bare FragmentActivity whose host callbacks do nothing. It
 * checks three things against the test server: the fragment lists counsellors, filters them by a
 * name search and returns to the full list. setUp pauses the Choreographer and calls Waits.onWifi
 * before the fragment is added. Rows are read through the wrapped adapter and built fresh from it,
 * so header rows and layout state do not affect positions.
 */
package com.renvovel.knarfytrebil.player.consultation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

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
import org.robolectric.shadows.ShadowChoreographer;


/** The older consultation tab, which no current screen hosts, shown in a plain FragmentActivity. */
@RunWith(RobolectricTestRunner.class)
public class NewConsultationMainFragmentTest {

    /** A plain host; the fragment needs its host to answer these calls. */
    public static class Host extends FragmentActivity implements NewConsultationMainFragment.ConsultationShowLogin {
        /**
         * All the callbacks are no-ops, because the test only needs the fragment's calls to its
         * host to succeed.
         */
        @Override public void showLoginDialog() { }
        @Override public void zhezhao() { }
        @Override public void cancelZhezhao() { }
        @Override public void menuToggle() { }
        @Override public String getHeadImageUrl() { return ""; }
    }

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser("13800000007", "pw123456"));
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the fragment exists, so no permission request interrupts it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowChoreographer.setPaused(true);
        Waits.onWifi();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    private static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // The pull-to-refresh list may wrap its adapter in a HeaderViewListAdapter; unwrapping it
        // keeps position 0 on the first counsellor instead of a header.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static String name(ListView list, int position) {
        // The row view is built fresh from the adapter, so it shows what the adapter would display
        // even if the row is not laid out.
        return ((TextView) rows(list).getView(position, null, list).findViewById(R.id.consultantName)).getText().toString();
    }

    @Test
    public void listsAndSearchesCounsellors() throws Exception {
        run.server.seedCounselor("Lin", "Listens well", 3, true, "family");
        run.server.seedCounselor("Zhou", "Quiet", 2, false);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        NewConsultationMainFragment f = new NewConsultationMainFragment();
        // commitNow attaches the fragment synchronously, so its listView exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        ListView list = f.listView.getRefreshableView();

        // The list from the server, online counsellors first.
        assertTrue(Waits.await(() -> rows(list).getCount() == 2 && name(list, 0).contains("Lin")));
        assertTrue(name(list, 1).contains("Zhou"));

        // A search by name shows only the matches.
        EditText search = host.findViewById(R.id.searchEdit);
        search.setText("Zho");
        // The search runs from the keyboard's search action on the field, not from a button.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Waits.await(() -> rows(list).getCount() == 1 && name(list, 0).contains("Zhou")));

        // Back to the full list.
        host.findViewById(R.id.newBack).performClick();
        // The back button leaves the search, and the full list returns in the same order as
        // before.
        assertTrue(Waits.await(() -> rows(list).getCount() == 2 && name(list, 0).contains("Lin")));
    }
}
