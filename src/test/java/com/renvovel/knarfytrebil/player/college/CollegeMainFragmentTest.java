/*
 * Tests the college tab of the main activity against a test server from AppRun. Each test opens
 * the main activity, selects the college item in the bottom navigation and finds the fragment by
 * its simple class name. Time moves only through step, which advances the paused main looper by 50
 * ms, and await repeats that with short real sleeps until a view condition holds. The apply page's
 * interface is invoked by reflection, and course lists are CourseListFragment children found by
 * their tag argument. Their rows are measured and laid out by hand so that view holders exist for
 * reading titles and clicking.
 */
package com.renvovel.knarfytrebil.player.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.List;

/** The college tab of the main screen: the apply page's bridge, the course lists and their filter. */
@RunWith(RobolectricTestRunner.class)
public class CollegeMainFragmentTest {

    private static final String PHONE = "13800000007";
    /**
     * main and college are set only by openCollegeTab; every helper that reads them must be called
     * after it.
     */
    private AppRun run;
    private TelluMainActivity main;
    private CollegeMainFragment college;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setRoleChoose("1");
        // The consultation tab animates for ever: frames run only as the clock moves.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    private void openCollegeTab() {
        main = Robolectric.buildActivity(TelluMainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.college);
        FragmentManager fm = main.getSupportFragmentManager();
        // Without executing the pending transactions, the fragment added by the navigation
        // selection would not yet be found by tag.
        fm.executePendingTransactions();
        // The lookup relies on the main activity adding the fragment under exactly this tag.
        college = (CollegeMainFragment) fm.findFragmentByTag(CollegeMainFragment.class.getSimpleName());
        step();
    }

    /** A step of the screen's time (frames run only as the clock moves; see setUp). */
    private static void step() {
        // Advancing the looper by a duration also moves the clock, so frames of the paused
        // choreographer and delayed posts become due.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** Moves the clock until the condition holds (answers arrive from OkHttp's threads). */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 150 rounds, each with a 50 ms clock step and a 20 ms real sleep: about 3 s of
        // real waiting and 7.5 s of screen time before false is returned.
        for (int i = 0; i < 150; i++) {
            step();
            if (condition.getAsBoolean()) return true;
            // The real sleep gives background threads time to deliver; stepping alone only moves
            // the simulated clock.
            Thread.sleep(20);
        }
        return false;
    }

    /** Calls a method of the object the fragment registered as "android", as the page's script does. */
    private void bridge(String method, String json) throws Exception {
        // The interface object lives on the fragment's own WebView, so the college tab must
        // already be open.
        WebView web = college.getView().findViewById(R.id.webView);
        Object android = shadowOf(web).getJavascriptInterface("android");
        Method m = android.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(android, json);
        step();
    }

    /** Selects a tab of the course lists, as a tap on it does. */
    private void tab(int position) {
        TabLayout tabs = college.getView().findViewById(R.id.tab_layout);
        tabs.getTabAt(position).select();
        step();
    }

    private CourseListFragment list(int position) {
        for (Fragment f : college.getChildFragmentManager().getFragments()) {
            // The tab position is compared as a string with the tagIdKey argument, so position 2
            // finds the child whose argument is "2"; null is returned when no such child exists
            // yet.
            if (f instanceof CourseListFragment && String.valueOf(position).equals(f.getArguments().getString(CourseListFragment.tagIdKey))) {
                return (CourseListFragment) f;
            }
        }
        return null;
    }

    private static RecyclerView rows(CourseListFragment f) {
        return f.getView().findViewById(R.id.recyclerView);
    }

    /** The titles a list shows (its rows laid out as on screen). */
    private static List<String> titles(CourseListFragment f) {
        RecyclerView rv = rows(f);
        // Holders exist only for rows that have been laid out, so a tall exact size is used to lay
        // out every row these tests seed.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // A row outside the laid-out area has no holder, and this line would throw
            // NullPointerException.
            out.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    /** The user's pull-up at the end of a list. */
    private static void loadMore(CourseListFragment f) throws Exception {
        SmartRefreshLayout layout = f.getView().findViewById(R.id.smartRefreshLayout);
        // The private loadMoreListener field is read by name and called directly in place of a
        // drag gesture, so a rename inside SmartRefreshLayout breaks this helper.
        Field listener = SmartRefreshLayout.class.getDeclaredField("loadMoreListener");
        listener.setAccessible(true);
        ((OnLoadMoreListener) listener.get(layout)).onLoadMore(layout);
    }

    /** The error view's hint shown in place of a list, or null. */
    /** An entered user signed in with token, two lessons, the college tab open: its "all" list. */
    private CourseListFragment openWithTwoLessons(String token) throws Exception {
        FileUtils.setToken(token);
        // The entered flag is set both on the server and locally, so the fragment goes straight to
        // the course lists and not the apply page.
        run.server.setEntered(PHONE);
        FileUtils.setIsEntrance("1");
        run.server.seedLesson("Calm", "2", "Psychology", "", 0, false);
        run.server.seedLesson("Breathe", "1", "Psychology", "<p>In, out.</p>", 0, false);
        openCollegeTab();
        CourseListFragment all = list(0);
        // The "all" list is returned only after both seeded lessons have arrived in it.
        assertTrue(await(() -> rows(all).getAdapter().getItemCount() == 2));
        return all;
    }

    private static String hint(CourseListFragment f) {
        TextView tv = f.getView().findViewById(R.id.tv_hint);
        // Returns null when the list's view holds no hint text view, that is, when no empty or
        // error view is showing.
        return tv == null ? null : tv.getText().toString();
    }

    @Test
    public void enteringThroughTheApplyPageShowsTheCourseLists() throws Exception {
        String token = run.server.addUser(PHONE, "pw");
        FileUtils.setToken(token);
        // seedLesson returns the lesson id, which is later compared with the lesson_id extra of
        // the screen a row opens.
        int video = run.server.seedLesson("Calm", "2", "Psychology", "", 0, false);
        int article = run.server.seedLesson("Breathe", "1", "Psychology", "<p>In, out.</p>", 0, true);
        openCollegeTab();

        // Not entered yet: the bundled apply page loads with the token as URL-encoded JSON.
        WebView web = college.getView().findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/apply.html?"));
        // The token is passed to the apply page as URL-encoded JSON, in the same way as on the
        // change-major screen.
        assertEquals("{\"token\":\"" + token + "\"}", URLDecoder.decode(url.substring(url.indexOf('?') + 1), "utf-8"));
        try (InputStream page = RuntimeEnvironment.getApplication().getAssets().open("apply.html")) {
            String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
            assertTrue(html.contains("android.entrance_success"));
        }
        // vs_not_exam is the layout for a user who has not entered yet; vs_exam replaces it once
        // entry succeeds.
        assertEquals(View.VISIBLE, college.getView().findViewById(R.id.vs_not_exam).getVisibility());

        // The page's form calls entrance_success: electives open, the flag is kept, the lists show.
        bridge("entrance_success", "{}");
        // entrance_success opens the elective picker, stores "1" as the entrance flag and shows
        // the course lists.
        assertEquals(CollegeElectiveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", FileUtils.getIsEntrance());
        assertEquals(View.VISIBLE, college.getView().findViewById(R.id.vs_exam).getVisibility());
        CourseListFragment all = list(0);
        assertNotNull(all);
        assertTrue(await(() -> rows(all).getAdapter().getItemCount() == 2));
        // Breathe was seeded after Calm but is listed first, so the most recently added lesson
        // leads.
        assertEquals(Arrays.asList("Breathe", "Calm"), titles(all));

        // A video lesson opens the native screen, any other the page, with its id and source.
        RecyclerView rv = rows(all);
        // Position 1 is Calm, seeded with "2", which opens the native CourseDetailActivity;
        // position 0, Breathe, opens the page-based screen.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(String.valueOf(video), opened.getStringExtra("lesson_id"));
        // The "from" extra carries the lesson's category name as it was seeded.
        assertEquals("Psychology", opened.getStringExtra("from"));
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        opened = shadowOf(main).getNextStartedActivity();
        assertEquals(CourseDetailH5Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals(String.valueOf(article), opened.getStringExtra("lesson_id"));

        // The business-school tab lists only its own lessons (a page loads when first shown).
        tab(2);
        // Only Breathe, the lesson seeded with true as its last argument, is listed under tab 2.
        CourseListFragment business = list(2);
        assertTrue(await(() -> rows(business).getAdapter().getItemCount() == 1));
        assertEquals(Arrays.asList("Breathe"), titles(business));
    }

    @Test
    public void theFilterReloadsEveryListWithItsForm() throws Exception {
        CourseListFragment all = openWithTwoLessons(run.server.addUser(PHONE, "pw"));

        college.getView().findViewById(R.id.imageButtonSort).performClick();
        // The sort button shows a PopupWindow, taken from the application shadow as the most
        // recent one.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.buttonPicture).performClick();
        // Each filter button reloads the list: buttonPicture leaves only Breathe and buttonMedia
        // only Calm, so the test waits for the titles to change.
        assertTrue(await(() -> titles(all).equals(Arrays.asList("Breathe"))));
        popup.getContentView().findViewById(R.id.buttonMedia).performClick();
        assertTrue(await(() -> titles(all).equals(Arrays.asList("Calm"))));
        popup.dismiss();
        step();
        // Dismissing the popup leaves the filter view shown.
        assertEquals(View.VISIBLE, college.getView().findViewById(R.id.filterView).getVisibility());
    }

    @Test
    public void theFilterStillReloadsTheListsAfterSigningOutAndIn() throws Exception {
        String token = run.server.addUser(PHONE, "pw");
        CourseListFragment all = openWithTwoLessons(token);

        // Signed out and in again, the course view shows a second time over the same lists.
        FileUtils.logoutClearData();
        // The refresh is sent as a global broadcast from the activity; the first one, after
        // logoutClearData, shows the signed-out state.
        main.sendBroadcast(new Intent("com.renvovel.action.refresh_my_main"));
        step();
        FileUtils.setToken(token);
        FileUtils.setIsEntrance("1");
        // With the token and entrance flag restored, the second refresh shows the course view
        // again over the same list fragments.
        main.sendBroadcast(new Intent("com.renvovel.action.refresh_my_main"));
        step();
        assertEquals(View.VISIBLE, college.getView().findViewById(R.id.vs_exam).getVisibility());

        college.getView().findViewById(R.id.imageButtonSort).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.buttonPicture).performClick();
        // The filter must still reach the original "all" list after the course view has been shown
        // twice.
        assertTrue(await(() -> titles(all).equals(Arrays.asList("Breathe"))));
    }

    @Test
    public void aLoadMoreThatFailsIsAskedForAgain() throws Exception {
        FileUtils.setToken(run.server.addUser(PHONE, "pw"));
        FileUtils.setIsEntrance("1");
        // Twelve lessons are seeded and the first load shows 10, so a second page of 2 is left for
        // load-more.
        for (int i = 1; i <= 12; i++) run.server.seedLesson("Lesson " + i, "1", "Psychology", "", 0, false);
        openCollegeTab();
        CourseListFragment all = list(0);
        assertTrue(await(() -> rows(all).getAdapter().getItemCount() == 10));

        // The second page fails on the network; the next pull-up asks for it again.
        String server = System.getProperty("player.server");
        // The saved server address is replaced with one nothing answers on, so the next page
        // request fails; it is restored after the failure toast.
        System.setProperty("player.server", "http://127.0.0.1:1");
        loadMore(all);
        assertTrue(await(() -> "网络不能连接".equals(ShadowToast.getTextOfLatestToast())));
        System.setProperty("player.server", server);
        loadMore(all);
        // After the address is restored, a second pull-up fetches the page that failed, bringing
        // the list to 12 and not skipping past it.
        assertTrue(await(() -> rows(all).getAdapter().getItemCount() == 12));
    }

    @Test
    public void aMajorChangeReloadsAndACourseBroadcastUpdatesOneRow() throws Exception {
        FileUtils.setToken(run.server.addUser(PHONE, "pw"));
        FileUtils.setIsEntrance("1");
        // The elective id links the lesson to it and is later passed to the choose-elective call.
        int elective = run.server.seedElective("Psychology");
        int lesson = run.server.seedLesson("Calm", "2", "Psychology", "", elective, false);
        openCollegeTab();

        // The major tab before any elective is chosen: a hint whose tap opens the electives.
        tab(1);
        CourseListFragment major = list(1);
        // Before any elective is chosen, the major tab shows a hint instead of rows.
        assertTrue(await(() -> "还没有选择课程哦,点击添加".equals(hint(major))));
        ((View) major.getView().findViewById(R.id.tv_hint).getParent()).performClick();
        assertEquals(CollegeElectiveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Chosen elsewhere (the electives screen sends this broadcast): the list reloads.
        AppRun.call("/client2/v2/college/choose-elective?access-token=" + FileUtils.getToken() + "&elective_id[0]=" + elective);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.renvovel.college._CHANGE_MAJOR"));
        assertTrue(await(() -> rows(major).getAdapter().getItemCount() == 1));
        assertEquals(Arrays.asList("Calm"), titles(major));

        TextView study = rows(major).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvStudy);
        assertEquals(main.getString(R.string.college_go_class), study.getText().toString());
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.renvovel.college.COURSE_ACTION")
                .putExtra("lesson_id", String.valueOf(lesson)).putExtra("love", 3));
        step();
        // The rows are laid out again so that the holder read next has been bound with the updated
        // lesson.
        titles(major);
        study = rows(major).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvStudy);
        // A COURSE_ACTION broadcast for this lesson id with love 3 changes only that row's study
        // label, from the go-to-class text to the learning text.
        assertEquals(main.getString(R.string.college_has_learning), study.getText().toString());
    }

    @Test
    public void theBridgeSetsTitlesAsksForLoginAndSignsOutOnA401() throws Exception {
        FileUtils.setToken(run.server.addUser(PHONE, "pw"));
        openCollegeTab();
        View nav = main.findViewById(R.id.bottomNavigationView);

        // A sub page's title shows the back arrow and hides the navigation; back restores both.
        bridge("changetitle", "{\"title\":\"入学须知\"}");
        // A page title sets the heading, enables back and hides the bottom navigation.
        assertEquals("入学须知", ((TextView) college.getView().findViewById(R.id.headTitleNoExam)).getText().toString());
        assertTrue(college.isCanBack());
        assertEquals(View.GONE, nav.getVisibility());
        // The back image undoes all three: back is disabled and the navigation shows again.
        college.getView().findViewById(R.id.backImage).performClick();
        step();
        assertFalse(college.isCanBack());
        assertEquals(View.VISIBLE, nav.getVisibility());

        bridge("alert", "{\"message\":\"请先阅读并同意入学须知\"}");
        assertEquals("请先阅读并同意入学须知", ShadowToast.getTextOfLatestToast());
        // Text that is not JSON must be handled inside the bridge, since an exception there would
        // reach the test as an InvocationTargetException.
        bridge("alert", "not json");

        // toLoginVC opens LoginActivity from the main activity.
        bridge("toLoginVC", "{}");
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Any other code only shows its message; 401 clears the sign-in.
        bridge("timeOutToken", "{\"code\":\"500\",\"msg\":\"稍后再试\"}");
        assertEquals("稍后再试", ShadowToast.getTextOfLatestToast());
        assertNotNull(FileUtils.getToken());
        bridge("timeOutToken", "{\"code\":\"401\"}");
        // After a 401 the stored token reads null, and the refresh broadcast for the main screen
        // has been sent globally.
        assertEquals(null, FileUtils.getToken());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.renvovel.action.refresh_my_main".equals(i.getAction())));
    }

    @Test
    public void anEnteredUserSeesHintsForAnEmptyOrUnreachableList() throws Exception {
        FileUtils.setToken(run.server.addUser(PHONE, "pw"));
        openCollegeTab();
        // The page reports the user already entered: the lists show, no electives screen opens.
        String server = System.getProperty("player.server");
        // The server address is made unreachable before is_entrance, so the first list load fails.
        System.setProperty("player.server", "http://127.0.0.1:1");
        bridge("is_entrance", "{}");
        // Unlike entrance_success, is_entrance shows the lists without opening the elective
        // picker.
        assertNull(shadowOf(main).getNextStartedActivity());
        CourseListFragment all = list(0);
        assertTrue(await(() -> "网络不给力,点击刷新".equals(hint(all))));

        // A tap on the hint tries again; with nothing to list it says so.
        System.setProperty("player.server", server);
        ((View) all.getView().findViewById(R.id.tv_hint).getParent()).performClick();
        // With the server restored, a tap on the hint retries; no lessons are seeded, so the
        // empty-list hint replaces the network one.
        assertTrue(await(() -> "暂时没有符合条件的课程".equals(hint(all))));
    }
}
