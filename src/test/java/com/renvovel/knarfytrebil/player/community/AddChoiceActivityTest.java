/*
 * Tests post creation in AddChoiceActivity against AppRun's local server. Each test registers a
 * real user and puts that user's token in FileUtils, so the app's requests are authenticated. A
 * test fills the form, taps submit and waits with CommunityListsTest.await until the activity
 * finishes, then reads the community list straight from the server to see what was stored. The
 * list type codes, as the checks show, are 1 for PK, 2 for choice, 3 for topic and 0 for all.
 * Frames are paused in setUp, so views lay out only when await or idle advance the main looper.
 */
package com.renvovel.knarfytrebil.player.community;

import static com.renvovel.knarfytrebil.player.community.CommunityListsTest.await;
import static com.renvovel.knarfytrebil.player.community.CommunityListsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

/** A new post: AddChoiceActivity, opened from the community's write button. */
@RunWith(RobolectricTestRunner.class)
public class AddChoiceActivityTest {

    private static final String PHONE = "13800000001";
    private AppRun run;
    private String token;

    @Before
    public void setUp() throws Exception {
        // With frames paused, layout never runs on its own; idle and await move it forward when a
        // test needs it.
        ShadowChoreographer.setPaused(true);
        run = new AppRun();
        // addUser returns the new user's token, which serves both the app (through FileUtils) and
        // the direct list reads in posts.
        token = run.server.addUser(PHONE, "abc12345");
        FileUtils.setToken(token);
    }

    @After
    public void tearDown() throws Exception {
        // The token is static app state, so clearing it keeps it from carrying over into the next
        // test.
        FileUtils.setToken("");
        run.close();
    }

    /** The community list as the server answers it to this user. */
    private JsonArray posts(int type) throws Exception {
        // Reads page 1 of up to 10 posts directly from the server, bypassing the app, for one type
        // code.
        return AppRun.call("/client2/v2/community/list?type=" + type + "&page=1&page_size=10&access-token=" + token)
                .getAsJsonObject("data").getAsJsonArray("list");
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static EditText option(AddChoiceActivity a, int row) {
        // Each row of ll_biaotai_choice is a LinearLayout whose child 0 is the option's EditText
        // and child 1 its remove control, which is how the tests tap it.
        return (EditText) ((LinearLayout) ((LinearLayout) a.findViewById(R.id.ll_biaotai_choice)).getChildAt(row)).getChildAt(0);
    }

    @Test
    public void aPkPostWrittenFromTheCommunityIsPublishedAndListed() throws Exception {
        // The community host is opened first so its list is alive to receive the broadcast the new
        // post sends.
        ActivityController<CommunityListsTest.Host> hostRun = Robolectric.buildActivity(CommunityListsTest.Host.class).setup();
        CommunityListsTest.Host host = hostRun.get();
        Fragment all = host.main.getChildFragmentManager().getFragments().get(0);
        PullToRefreshListView list = all.getView().findViewById(R.id.listView);
        ListView lv = list.getRefreshableView();
        // Waits for the first load to finish empty, meaning the adapter holds nothing but header
        // and footer views.
        assertTrue(await(() -> !list.isRefreshing() && lv.getAdapter().getCount() == lv.getHeaderViewsCount() + lv.getFooterViewsCount()));

        host.findViewById(R.id.ll_write).performClick();
        // The intent the write button started is reused, so the activity starts exactly as the
        // community starts it.
        Intent write = shadowOf(host).getNextStartedActivity();
        ActivityController<AddChoiceActivity> c = Robolectric.buildActivity(AddChoiceActivity.class, write).setup();
        AddChoiceActivity a = c.get();
        // The spaces around the title check that it is trimmed before posting, as the stored title
        // shows.
        type(a, R.id.et_add_choice_content, "  Cats or dogs?  ");
        type(a, R.id.et_a, "Cats");
        type(a, R.id.et_b, "Dogs");
        a.findViewById(R.id.btn_add_choice).performClick();
        assertTrue(await(a::isFinishing));
        // The latest toast after submit is the success message.
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        JsonObject post = posts(0).get(0).getAsJsonObject();
        assertEquals("Cats or dogs?", post.get("title").getAsString());
        assertEquals("1", post.get("type").getAsString());
        // option is compared as raw JSON, which checks both its array form and its order.
        assertEquals("[\"Cats\",\"Dogs\"]", post.get("option").toString());
        // With no picked image, the post's image field is an empty string.
        assertEquals("", post.get("image").getAsString());

        // The post's broadcast reloads the community list, where it now shows.
        assertTrue(await(() -> lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == 1));
        // Builds the row straight from the adapter at the first index after the headers, with no
        // layout needed.
        View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
        assertEquals("Cats or dogs?", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
        c.pause().stop().destroy();
        hostRun.pause().stop().destroy();
    }

    @Test
    public void eachTypeChecksItsFieldsBeforePosting() throws Exception {
        // No host this time; the activity starts on the PK type, as the first checks show.
        AddChoiceActivity a = Robolectric.buildActivity(AddChoiceActivity.class).setup().get();
        View submit = a.findViewById(R.id.btn_add_choice);
        Runnable tap = () -> {
            // Taps a second apart, past the double-click guard.
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1100));
            submit.performClick();
        };

        // PK: a title and both viewpoints; viewpoints are cut at 6 characters.
        tap.run();
        // With the form empty, the title is the first field checked.
        assertEquals("请填写主题", ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_add_choice_content, "Which pet?");
        type(a, R.id.et_a, "Cats are best");
        // 13 characters typed, 6 kept: the viewpoint field's length limit cuts the rest while
        // typing.
        assertEquals("Cats a", ((EditText) a.findViewById(R.id.et_a)).getText().toString());
        tap.run();
        // Viewpoint 1 is now filled, so the check stops at viewpoint 2.
        assertEquals("请填写观点2", ShadowToast.getTextOfLatestToast());
        // 101 'x' characters, one more than the 100-character title limit asserted next.
        type(a, R.id.et_add_choice_content, new String(new char[101]).replace('\0', 'x'));
        tap.run();
        assertEquals("字数不能超过100", ShadowToast.getTextOfLatestToast());

        // Choice: starts with two rows, never fewer, at most ten; the title typed under each
        // type is kept for it.
        type(a, R.id.et_add_choice_content, "Which pet?");
        // Switching to choice shows that type's own title field, which is still empty.
        a.findViewById(R.id.ll_choice).performClick();
        assertEquals("", ((EditText) a.findViewById(R.id.et_add_choice_content)).getText().toString());
        LinearLayout rows = a.findViewById(R.id.ll_biaotai_choice);
        assertEquals(2, rows.getChildCount());
        ((LinearLayout) rows.getChildAt(0)).getChildAt(1).performClick();
        assertEquals("至少要有2个选项", ShadowToast.getTextOfLatestToast());
        View add = a.findViewById(R.id.iv_add_biaotai_choice);
        // Eight adds take the two starting rows to the limit of ten, and the add button then
        // hides.
        for (int i = 0; i < 8; i++) add.performClick();
        assertEquals(10, rows.getChildCount());
        assertEquals(View.GONE, add.getVisibility());
        // Row hints are numbered from 1, so row index 9 shows 10.
        assertEquals("选项10", option(a, 9).getHint().toString());
        ((LinearLayout) rows.getChildAt(1)).getChildAt(1).performClick();
        assertEquals(9, rows.getChildCount());
        assertEquals(View.VISIBLE, add.getVisibility());
        // Removing the second row renumbers the hints below it, and the add button shows again
        // with nine rows.
        assertEquals("选项2", option(a, 1).getHint().toString());
        while (rows.getChildCount() > 3) ((LinearLayout) rows.getChildAt(3)).getChildAt(1).performClick();
        type(a, R.id.et_add_choice_content, "Best season?");
        option(a, 0).setText("Spring");
        option(a, 2).setText("Autumn");
        tap.run();
        // Row index 1 is empty, so the toast names option 2.
        assertEquals("请填写选项2内容", ShadowToast.getTextOfLatestToast());
        // The spaces around Summer are trimmed before posting, as the stored option shows.
        option(a, 1).setText("  Summer ");
        tap.run();
        assertTrue(await(a::isFinishing));
        JsonObject choice = posts(2).get(0).getAsJsonObject();
        assertEquals("Best season?", choice.get("title").getAsString());
        // Options are stored in row order, with the filled-in middle row in its place.
        assertEquals("[\"Spring\",\"Summer\",\"Autumn\"]", choice.get("option").toString());

        // Topic: a title only. Back on PK the PK title is still there.
        AddChoiceActivity b = Robolectric.buildActivity(AddChoiceActivity.class).setup().get();
        type(b, R.id.et_add_choice_content, "Which pet?");
        b.findViewById(R.id.ll_topic).performClick();
        b.findViewById(R.id.ll_pk).performClick();
        // The PK title survived a switch to topic and back.
        assertEquals("Which pet?", ((EditText) b.findViewById(R.id.et_add_choice_content)).getText().toString());
        b.findViewById(R.id.ll_topic).performClick();
        type(b, R.id.et_add_choice_content, "How do you rest?");
        // This is the first tap on this activity, so no clock advance is needed to get past the
        // double-click guard.
        b.findViewById(R.id.btn_add_choice).performClick();
        assertTrue(await(b::isFinishing));
        assertEquals("How do you rest?", posts(3).get(0).getAsJsonObject().get("title").getAsString());
        // The all list holds only this test's choice and topic posts.
        assertEquals(2, posts(0).size());
    }

    @Test
    public void removingAnOptionRemovesTheTappedRow() throws Exception {
        AddChoiceActivity a = Robolectric.buildActivity(AddChoiceActivity.class).setup().get();
        // Choice starts with two rows, and one add makes three.
        a.findViewById(R.id.ll_choice).performClick();
        LinearLayout rows = a.findViewById(R.id.ll_biaotai_choice);
        View add = a.findViewById(R.id.iv_add_biaotai_choice);
        add.performClick();
        option(a, 0).setText("Spring");
        option(a, 1).setText("Summer");
        option(a, 2).setText("Autumn");
        ((LinearLayout) rows.getChildAt(0)).getChildAt(1).performClick();
        // The new row goes at the end, after Autumn.
        add.performClick();
        option(a, 2).setText("Winter");
        // The second row built at the start, Summer's, is now the first.
        ((LinearLayout) rows.getChildAt(0)).getChildAt(1).performClick();
        // Only the tapped rows were removed, so Autumn and Winter remain, in order.
        assertEquals(2, rows.getChildCount());
        assertEquals("Autumn", option(a, 0).getText().toString());
        assertEquals("Winter", option(a, 1).getText().toString());
    }

    @Test
    public void aPickedImageIsUploadedThenPosted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The upload path gets both permissions and mounted external storage before the chooser
        // opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AddChoiceActivity a = Robolectric.buildActivity(AddChoiceActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);

        // The chooser, then the gallery, then the crop.
        a.findViewById(R.id.iv_add_choice_upload).performClick();
        // idle lets the chooser's dialog fragment attach before its views are searched.
        idle();
        View local = null;
        // Finds the chooser among the activity's fragments by looking for the local button in each
        // fragment's view.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().findViewById(R.id.local) != null) local = f.getView().findViewById(R.id.local);
        }
        assertNotNull(local);
        local.performClick();
        idle();
        // The local button starts a pick for a result, which is answered below.
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(app.getCacheDir(), "picked.png");
        // Fixed image bytes are written to the cache, so the pick result points at a real file.
        byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(png);
        }
        // Returning the pick result makes the activity start the crop, read next.
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = sa.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The activity chooses the crop's output URI, and the resolver is made to serve the same
        // bytes from it.
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop's output, as the system crop would leave it.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(out, () -> new ByteArrayInputStream(png));
        // A null data intent is enough here, because the image is read from the output URI.
        sa.receiveResult(crop, Activity.RESULT_OK, null);
        // The delete control shows once an image is set.
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_add_choice_delete).getVisibility());

        // Topic needs only a title, so the image is the only other thing sent.
        a.findViewById(R.id.ll_topic).performClick();
        type(a, R.id.et_add_choice_content, "My garden");
        a.findViewById(R.id.btn_add_choice).performClick();
        assertTrue(await(a::isFinishing));
        String image = posts(3).get(0).getAsJsonObject().get("image").getAsString();
        // The stored image URL points at the server's files path, which shows the upload finished
        // before the post; the value itself is the failure message.
        assertTrue(image, image.startsWith(System.getProperty("player.server") + "/files/"));
    }
}
