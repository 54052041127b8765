/*
 * Follows two counsellors by calling the follow endpoint directly, then opens the attention screen
 * and checks the names and the sex badge. It then unfollows the first counsellor from its row and
 * opens a new screen, which shows only the second. The token from setUp is kept in a field because
 * follow builds its own request with it, and it is also stored for the screens.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.view.AttentView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Attention: the followed counsellors, unfollowed from the list. */
@RunWith(RobolectricTestRunner.class)
public class MyAttentActivityTest {

    private AppRun run;
    private String token;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        token = run.server.addUser("13800000001", "abc12345");
        FileUtils.setToken(token);
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    private void follow(int counselor) throws Exception {
        // isFollow=1 asks the server to follow. The counsellor id comes from seedCounselor, so
        // each follow matches a seeded row.
        AppRun.call("/misc/course/follow?counselorId=" + counselor + "&isFollow=1&token=" + token);
    }

    /**
     * Without a window the RecyclerView creates no view holders until it is measured and laid out.
     * Forcing a 1080x1920 layout makes findViewHolderForAdapterPosition return a row instead of
     * null. The list is laid out again on every call, so rows reflect the adapter's current data.
     */
    private static View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    @Test
    public void followedCounsellorsListAndUnfollow() throws Exception {
        follow(run.server.seedCounselor("Lin", "Listens well", 3, true, "family"));
        follow(run.server.seedCounselor("Wu", "Calm", 2, false, "work"));

        MyAttentActivity a = Robolectric.buildActivity(MyAttentActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // Lin was followed first and is at position 0.
        assertTrue(AppRun.await(() -> list.getAdapter().getItemCount() == 2));
        assertEquals("Lin", ((TextView) row(list, 0).findViewById(R.id.consultantName)).getText().toString());
        // The stand-in's counsellors are male (sex 1): the male badge.
        assertEquals(R.mipmap.man_bluebg, shadowOf(row(list, 0).findViewById(R.id.tv_sex).getBackground()).getCreatedFromResId());

        // The follow toggle inside the row sends the unfollow. On this screen the change is
        // checked only through the toggle's state.
        row(list, 0).findViewById(R.id.attentCheck).performClick();
        assertTrue(AppRun.await(() -> !((AttentView) row(list, 0).findViewById(R.id.attentCheck)).isAttent()));
        // A new activity fetches the list again, so the server-side unfollow shows as a single
        // remaining row.
        MyAttentActivity again = Robolectric.buildActivity(MyAttentActivity.class).setup().get();
        RecyclerView list2 = again.findViewById(R.id.recyclerView);
        assertTrue(AppRun.await(() -> list2.getAdapter().getItemCount() == 1));
        assertEquals("Wu", ((TextView) row(list2, 0).findViewById(R.id.consultantName)).getText().toString());
    }
}
