/*
 * Runs two top-ups through the top-up screen, then opens the account-record screen and checks its
 * list. The list holds a month header row followed by the orders, newest first, and deleting one
 * order leaves the header and the other order. setUp registers one user on the AppRun server and
 * stores its token, so every screen's request carries it. tearDown closes the AppRun so each test
 * starts from an empty server.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Account records: the top-up orders under a month header, each deletable. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountRecordActivityTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // The token is stored before any activity is built, because the screens read it when they
        // send their requests.
        FileUtils.setToken(run.server.addUser("13800000001", "abc12345"));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    private static void topUp(String amount) throws Exception {
        EnchargeMoneyActivity a = Robolectric.buildActivity(EnchargeMoneyActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.money)).setText(amount);
        a.findViewById(R.id.tv_next).performClick();
        // The toast is the only sign that the top-up request has finished. Both orders still show
        // up in the records list later, so the order is kept even when this toast appears.
        assertTrue(AppRun.await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));
        // Clears the toast so the second top-up waits for its own toast rather than matching the
        // first one at once.
        ShadowToast.reset();
    }

    @Test
    public void recordsGroupByMonthAndDelete() throws Exception {
        topUp("10");
        topUp("25.5");
        MyAccountRecordActivity a = Robolectric.buildActivity(MyAccountRecordActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list);
        ListAdapter rows = list.getAdapter();
        // Three rows: one month header plus the two orders. The list loads asynchronously, so the
        // count is polled rather than read once.
        assertTrue(AppRun.await(() -> rows.getCount() == 3));
        // The month number loses its leading zero through parseInt: a formatted "03" becomes 3, so
        // the header reads "3月".
        String month = Integer.parseInt(new SimpleDateFormat("MM").format(new Date())) + "月";
        assertEquals(month, ((TextView) rows.getView(0, null, list).findViewById(R.id.tv_alpha)).getText().toString());
        // Position 1, just under the header, holds the newest order, the 25.5 top-up made second.
        View newest = rows.getView(1, null, list);
        assertEquals("+25.5", ((TextView) newest.findViewById(R.id.tv_count)).getText().toString());

        newest.findViewById(R.id.deleteView).performClick();
        // The header stays after the delete, so the count drops from 3 to 2 and the 10 order moves
        // up to position 1.
        assertTrue(AppRun.await(() -> rows.getCount() == 2));
        assertEquals("+10", ((TextView) rows.getView(1, null, list).findViewById(R.id.tv_count)).getText().toString());
    }
}
