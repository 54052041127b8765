/*
 * Hosts the older college tab in a bare FragmentActivity that implements its callback, and drives
 * it against the AppRun server. The fragment first shows an apply page in a WebView with a
 * JavaScript bridge; once the bridge reports entrance_success, or when FileUtils already marks the
 * user as entered, it shows three course tabs, each a child fragment found by tag with a
 * pull-to-refresh list. Helpers reach the bridge by reflection, count a tab's data rows, and start
 * a pull-up through PullToRefreshBase's private startRefreshing. AppRun is rebuilt per test, but
 * the server address is a system property that one test swaps and then restores.
 */
package com.renvovel.knarfytrebil.player.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.module.colleage.ScreeningConditions;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshBase;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshListView;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.net.URLDecoder;

/** The older college tab, shown in a plain host: the apply page's bridge, then its three course tabs. */
@RunWith(RobolectricTestRunner.class)
public class NewCollegeMainFragmentTest {

    private static final String PHONE = "13800000007";
    private AppRun run;

    /** A plain host with the callback the fragment and its tabs ask of their activity. */
    public static class Host extends FragmentActivity implements NewCollegeMainFragment.NewCollegeCallBack {
        /**
         * The fragment reads and replaces this through getFilter and setFilter, so a test can
         * inspect the sort choice on it.
         */
        ScreeningConditions filter = new ScreeningConditions();
        /**
         * Counts showLoginDialog calls made through the callback.
         */
        int loginAsked;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            // Adds the fragment only on first creation, since after recreation the manager
            // restores it and a second add would put two fragments under "college"; commitNow
            // attaches it before setup() returns.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NewCollegeMainFragment(), "college").commitNow();
            }
        }

        @Override public ScreeningConditions getFilter() { return filter; }
        @Override public void setFilter(ScreeningConditions f) { filter = f; }
        @Override public String getHeadImageUrl() { return ""; }
        @Override public void naVigationIsShow(boolean show) { }
        @Override public void showUpdateDialog(int versionCode, String versionName, String downUrl, int flag) { }
        @Override public void showLoginDialog() { loginAsked++; }
        @Override public void menuToggle() { }
        @Override public void zhezhao() { }
        @Override public void cancelZhezhao() { }
        @Override public void setLiveSortType(int id) { }
        @Override public int getLiveSortType() { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    private static View root(Host h) {
        return h.getSupportFragmentManager().findFragmentByTag("college").getView();
    }

    /**
     * Invokes the named public bridge method with one String argument, then drains the looper so
     * posted UI changes are visible.
     */
    private static void bridge(Host h, String method, String json) throws Exception {
        Object android = shadowOf((WebView) root(h).findViewById(R.id.webView)).getJavascriptInterface("android");
        Method m = android.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(android, json);
        ShadowLooper.idleMainLooper();
    }

    /** The rows a tab lists (its list carries one header row). */
    private static int rows(Host h, String tag) {
        Fragment f = h.getSupportFragmentManager().findFragmentByTag(tag);
        // -1 when the tab is not created or has no view yet, so an await keeps polling instead of
        // throwing.
        if (f == null || f.getView() == null) return -1;
        ListView list = ((PullToRefreshListView) f.getView().findViewById(R.id.listView)).getRefreshableView();
        // Data rows are the adapter count less header and footer views: a count of 3 with one
        // header and no footer gives 2.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View shown(Host h, String tag, int id) {
        return h.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
    }

    @Test
    public void enteringShowsTheTabsAndTheirLists() throws Exception {
        String token = run.server.addUser(PHONE, "pw");
        FileUtils.setToken(token);
        int elective = run.server.seedElective("Psychology");
        run.server.seedLesson("Calm", "2", "Psychology", "", elective, false);
        run.server.seedLesson("Breathe", "1", "Psychology", "<p>In, out.</p>", 0, true);
        Host h = Robolectric.buildActivity(Host.class).setup().get();

        String url = shadowOf((WebView) root(h).findViewById(R.id.webView)).getLastLoadedUrl();
        // Before entrance the page's query carries only the token.
        assertEquals("{\"token\":\"" + token + "\"}", URLDecoder.decode(url.substring(url.indexOf('?') + 1), "utf-8"));
        // Simulates the page reporting a successful entrance, which stores "1" as the entrance
        // flag, opens the elective screen and reveals vs_exam.
        bridge(h, "entrance_success", "{}");
        assertEquals(CollegeElectiveActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", FileUtils.getIsEntrance());
        assertEquals(View.VISIBLE, root(h).findViewById(R.id.vs_exam).getVisibility());
        assertTrue(AppRun.await(() -> rows(h, "courseAllFragment") == 2));

        // A row opens its lesson: video natively, any other in the page.
        ListView all = ((PullToRefreshListView) shown(h, "courseAllFragment", R.id.listView)).getRefreshableView();
        // Position 1 is the first data row, past the header.
        all.performItemClick(null, 1, 0);
        Intent opened = shadowOf(h).getNextStartedActivity();
        assertEquals(CourseDetailH5Activity.class.getName(), opened.getComponent().getClassName());

        // The business school lists its own; the major tab asks for electives first.
        root(h).findViewById(R.id.buttonBusinessCollege).performClick();
        // Only one of the two seeded lessons belongs to this tab's list.
        assertTrue(AppRun.await(() -> rows(h, "courseCommunityFragment") == 1));
        root(h).findViewById(R.id.buttonMainCourse).performClick();
        // With no electives chosen the major tab lists nothing and shows its ll_rabbit prompt
        // instead.
        assertTrue(AppRun.await(() -> rows(h, "courseMajorFragment") == 0
                && shown(h, "courseMajorFragment", R.id.ll_rabbit).getVisibility() == View.VISIBLE));
        // Switching tabs hides the other fragments rather than removing them.
        assertTrue(h.getSupportFragmentManager().findFragmentByTag("courseAllFragment").isHidden());

        // Chosen elsewhere, the change-major broadcast reloads it.
        AppRun.call("/client2/v2/college/choose-elective?access-token=" + token + "&elective_id[0]=" + elective);
        // Sent as a global broadcast through the host; the major tab reloads and now lists the
        // lesson filed under the chosen elective.
        h.sendBroadcast(new Intent("com.renvovel.college._CHANGE_MAJOR"));
        assertTrue(AppRun.await(() -> rows(h, "courseMajorFragment") == 1));
    }

    /** The user's pull-up at the end of a tab's list. */
    private static void pullUp(Host h, String tag) throws Exception {
        // startRefreshing is private, so it is called by reflection on the tab's list view with
        // -1, starting the same load the gesture would.
        Method m = PullToRefreshBase.class.getDeclaredMethod("startRefreshing", int.class);
        m.setAccessible(true);
        m.invoke(shown(h, tag, R.id.listView), -1);
    }

    @Test
    public void aPullUpThatFailsIsAskedForAgainOnEveryTab() throws Exception {
        String token = run.server.addUser(PHONE, "pw");
        FileUtils.setToken(token);
        // Marks the user as entered so the tabs show at once, with no apply-page bridge call.
        FileUtils.setIsEntrance("1");
        int elective = run.server.seedElective("Psychology");
        // Twelve lessons make a first page of ten and a second of two, hence 10 rows and then 12.
        for (int i = 1; i <= 12; i++) run.server.seedLesson("Lesson " + i, "1", "Psychology", "", elective, true);
        AppRun.call("/client2/v2/college/choose-elective?access-token=" + token + "&elective_id[0]=" + elective);
        Host h = Robolectric.buildActivity(Host.class).setup().get();
        // Kept so the real address can be put back after each forced failure.
        String server = System.getProperty("player.server");
        int[] buttons = {R.id.buttonAll, R.id.buttonMainCourse, R.id.buttonBusinessCollege};
        String[] tags = {"courseAllFragment", "courseMajorFragment", "courseCommunityFragment"};
        for (int i = 0; i < tags.length; i++) {
            String tag = tags[i];
            root(h).findViewById(buttons[i]).performClick();
            assertTrue(tag, AppRun.await(() -> rows(h, tag) == 10));
            // The second page fails on the network; the next pull-up asks for it again.
            System.setProperty("player.server", "http://127.0.0.1:1");
            pullUp(h, tag);
            // Waits only for the refresh to end; the list still holds 10 rows.
            assertTrue(AppRun.await(() -> !((PullToRefreshListView) shown(h, tag, R.id.listView)).isRefreshing()));
            System.setProperty("player.server", server);
            // With the address restored the same page is asked for again: 12 rows, not 10 and not
            // 22, shows the failed page was neither skipped nor counted twice.
            pullUp(h, tag);
            assertTrue(tag, AppRun.await(() -> rows(h, tag) == 12));
        }
    }

    @Test
    public void theSortPopupReloadsTheShownTab() throws Exception {
        FileUtils.setToken(run.server.addUser(PHONE, "pw"));
        FileUtils.setIsEntrance("1");
        run.server.seedLesson("Calm", "2", "Psychology", "", 0, false);
        run.server.seedLesson("Breathe", "1", "Psychology", "<p>In, out.</p>", 0, false);
        Host h = Robolectric.buildActivity(Host.class).setup().get();
        // Drains the looper so the all tab's first load gets started.
        ShadowLooper.idleMainLooper();
        assertTrue(AppRun.await(() -> rows(h, "courseAllFragment") == 2));

        root(h).findViewById(R.id.imageButtonSort).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        popup.getContentView().findViewById(R.id.buttonMedia).performClick();
        // Choosing media sets the host's filter form to 2 and reloads the shown tab, where only
        // one of the two lessons matches.
        assertEquals(2, h.filter.getForm());
        assertTrue(AppRun.await(() -> rows(h, "courseAllFragment") == 1));

        // The page bridge asks the host for a login and sets sub-page titles.
        bridge(h, "toLoginVC", "{}");
        // toLoginVC forwards to the host's showLoginDialog exactly once.
        assertEquals(1, h.loginAsked);
        bridge(h, "changetitle", "{\"title\":\"入学须知\"}");
        // changetitle writes the JSON's title into headTitleNoExam.
        assertEquals("入学须知", ((TextView) root(h).findViewById(R.id.headTitleNoExam)).getText().toString());
    }
}
