/*
 * Robolectric tests drive CityActivity through its city list, filter box, save button and
 * located-city row, and check the adapter's rows, the result intent, toasts and the profile the
 * fake server stores. Each test gets a fresh AppRun in setUp, and tearDown closes it after
 * clearing the static location fix, so a fix set by one test cannot reach the next. The helpers
 * build on each other: open waits until the asynchronously loaded list has rows, shown reads the
 * names the adapter currently exposes, and tap clicks a row found by that name.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.google.gson.JsonObject;
import com.baidu.location.LocationClient;
import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.module.CityModule;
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
import java.util.Arrays;
import java.util.List;

/** The city picker: the bundled city list, Chinese and pinyin-initial filtering, the located city. */
@RunWith(RobolectricTestRunner.class)
public class CityActivityTest {

    /**
     * Per-test harness that owns the fake server used for login and profile checks.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        Application app = RuntimeEnvironment.getApplication();
        // The coarse-location permission is granted before any activity is built, so no test
        // depends on a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        LocationClient.setFix(null);
        run.close();
    }

    /** The signed-in user's profile as the server answers it. */
    private static JsonObject info(String token) throws Exception {
        // Reads the profile through the same user-center endpoint the app calls and returns only
        // its "data" object, where the saved city appears.
        return AppRun.call("/client2/v1/usercenter/get-info?access-token=" + token).getAsJsonObject("data");
    }

    private static List<String> shown(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // Every adapter item is cast to CityModule, and names come out in row order, which
        // reflects whatever filter is active.
        for (int i = 0; i < a.getCount(); i++) out.add(((CityModule) a.getItem(i)).getCityName());
        return out;
    }

    private static CityActivity open(Intent intent) throws InterruptedException {
        CityActivity city = Robolectric.buildActivity(CityActivity.class, intent).setup().get();
        ListView list = city.findViewById(R.id.listView);
        // The list fills asynchronously, so this polls until the adapter has rows, and the test
        // fails if AppRun.await gives up.
        assertTrue("the city list loads", AppRun.await(() -> list.getAdapter().getCount() > 0));
        return city;
    }

    private static void tap(ListView list, String name) {
        // The name must be among the currently shown rows, since indexOf searches the filtered
        // adapter.
        int i = shown(list).indexOf(name);
        // A row view is built on demand for the click, with the position also passed as the row
        // id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void bundledCitiesAreSortedByInitialAndFiltered() throws Exception {
        CityActivity city = open(new Intent());
        ListView list = city.findViewById(R.id.listView);
        List<String> all = shown(list);
        // More than 300 rows shows the full bundled list loaded, not a small sample.
        assertTrue(all.size() > 300);
        assertTrue(all.contains("北京") && all.contains("乌鲁木齐"));
        // Sorted by pinyin initials; a letter header on the first row of each initial only.
        String prev = "";
        for (int i = 0; i < all.size(); i++) {
            String py = ((CityModule) list.getAdapter().getItem(i)).getCityPinyin();
            assertTrue(py + " after " + prev, py.compareTo(prev) >= 0);
            TextView index = list.getAdapter().getView(i, null, list).findViewById(R.id.index);
            // A header appears only when the first pinyin letter changes: after "BJ", a row "BZ"
            // keeps it GONE, while "CD" makes it VISIBLE and shows "C".
            boolean first = i == 0 || prev.charAt(0) != py.charAt(0);
            assertEquals(first ? View.VISIBLE : View.GONE, index.getVisibility());
            if (first) assertEquals(py.substring(0, 1), index.getText().toString());
            prev = py;
        }
        assertEquals("BJ", ((CityModule) list.getAdapter().getItem(all.indexOf("北京"))).getCityPinyin());

        EditText filter = city.findViewById(R.id.editText);
        filter.setText("州");
        List<String> han = shown(list);
        assertTrue(han.contains("杭州") && han.contains("广州"));
        for (String name : han) assertTrue(name, name.contains("州"));

        // Lowercase "bj" still matches the uppercase initials "BJ", so initial matching ignores
        // case and works as a prefix.
        filter.setText("bj");
        List<String> initials = shown(list);
        assertTrue(initials.contains("北京") && initials.contains("宝鸡") && initials.contains("毕节"));
        for (int i = 0; i < initials.size(); i++) {
            assertTrue(((CityModule) list.getAdapter().getItem(i)).getCityPinyin().startsWith("BJ"));
        }

        filter.setText("");
        // Clearing the filter must restore the same rows in the same order.
        assertEquals(all, shown(list));
    }

    @Test
    public void pickedCityIsReturnedOrSavedAfterLogin() throws Exception {
        CityActivity city = open(new Intent());
        city.findViewById(R.id.save).performClick();
        // Saving with no city picked only shows a toast and leaves the activity open.
        assertEquals("所在城市不能为空哦", ShadowToast.getTextOfLatestToast());
        assertTrue(!city.isFinishing());

        ListView list = city.findViewById(R.id.listView);
        tap(list, "成都");
        city.findViewById(R.id.save).performClick();
        // Without the fromLogin extra, the choice goes back to the caller as a RESULT_OK intent
        // with a "city" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(city).getResultCode());
        assertEquals("成都", shadowOf(city).getResultIntent().getStringExtra("city"));

        // Straight after login, the choice is saved as the user's address on the server.
        String token = run.server.addUser("13800000001", "abc12345");
        // The token is stored before the activity opens, so the save request can be made as this
        // user.
        FileUtils.setToken(token);
        CityActivity afterLogin = open(new Intent().putExtra("fromLogin", true));
        ListView list2 = afterLogin.findViewById(R.id.listView);
        tap(list2, "杭州");
        afterLogin.findViewById(R.id.save).performClick();
        assertTrue(afterLogin.isFinishing());
        // The success toast is awaited because the server save completes after the click.
        assertTrue(AppRun.await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("杭州", info(token).get("city").getAsString());
    }

    @Test
    public void aFilterKeepsAShownChoiceAndDropsAHiddenOne() throws Exception {
        CityActivity city = open(new Intent());
        ListView list = city.findViewById(R.id.listView);
        EditText filter = city.findViewById(R.id.editText);
        // Chosen, then still shown by the filter: saving returns it.
        tap(list, "成都");
        // "成" still matches 成都, so the earlier pick survives the filter and is the one saved.
        filter.setText("成");
        city.findViewById(R.id.save).performClick();
        assertEquals("成都", shadowOf(city).getResultIntent().getStringExtra("city"));

        // Chosen, hidden by the filter, then another chosen: only the last one is ticked.
        CityActivity again = open(new Intent());
        ListView list2 = again.findViewById(R.id.listView);
        EditText filter2 = again.findViewById(R.id.editText);
        tap(list2, "成都");
        // The filter hides 成都 before 杭州 is picked; clearing it again must show just one ticked
        // row.
        filter2.setText("州");
        tap(list2, "杭州");
        filter2.setText("");
        List<String> ticked = new ArrayList<>();
        for (int i = 0; i < list2.getAdapter().getCount(); i++) {
            CityModule city2 = (CityModule) list2.getAdapter().getItem(i);
            if (city2.isSelect()) ticked.add(city2.getCityName());
        }
        assertEquals(Arrays.asList("杭州"), ticked);
    }

    @Test
    public void textTypedWhileTheCitiesLoadFiltersThemOnceIn() throws Exception {
        // open is bypassed on purpose, so the text is typed before the list has finished loading.
        CityActivity city = Robolectric.buildActivity(CityActivity.class, new Intent()).setup().get();
        ((EditText) city.findViewById(R.id.editText)).setText("州");
        ListView list = city.findViewById(R.id.listView);
        // The filter typed early must apply once the cities arrive, not be lost when they replace
        // the empty list.
        assertTrue(AppRun.await(() -> shown(list).contains("杭州")));
        for (String name : shown(list)) assertTrue(name, name.contains("州"));
    }

    @Test
    public void locatedCityCanBeChosen() throws Exception {
        BDLocation fix = new BDLocation();
        fix.setLocType(161);
        fix.setCity("南京市");
        fix.setLocationDescribe("在新街口附近");
        // The fix is installed before the activity opens, because location starts as the activity
        // is set up.
        LocationClient.setFix(fix);
        CityActivity city = open(new Intent());
        TextView located = city.findViewById(R.id.locationCity);
        // The label shows the fix's city followed by " GPS", and the toast combines the city with
        // the location description.
        assertTrue(AppRun.await(() -> "南京市 GPS".equals(located.getText().toString())));
        assertEquals("网络定位成功!南京市在新街口附近", ShadowToast.getTextOfLatestToast());

        city.findViewById(R.id.myLocation).performClick();
        // Choosing the located city shows its tick image, and saving returns the city name exactly
        // as the fix gave it.
        assertEquals(View.VISIBLE, city.findViewById(R.id.localImage).getVisibility());
        city.findViewById(R.id.save).performClick();
        assertEquals("南京市", shadowOf(city).getResultIntent().getStringExtra("city"));
    }
}
