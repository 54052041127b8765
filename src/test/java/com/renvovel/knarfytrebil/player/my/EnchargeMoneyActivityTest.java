/*
 * Exercises EnchargeMoneyActivity by typing an amount and pressing next, while AppRun answers the
 * order calls. A valid amount creates an order whose payment step ends in the failure toast.
 * MessageBoxTest's helpers then read the transaction notice that the order leaves in
 * MyMsgActivity. Empty, zero and non-numeric amounts are refused on the device with a single
 * toast. A stale token brings back the server's own message, and after a fresh token the same
 * screen can retry.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioButton;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Top-up: an order for the typed amount goes to the Alipay stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class EnchargeMoneyActivityTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        FileUtils.setToken(run.server.addUser("13800000001", "abc12345"));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    private static void next(EnchargeMoneyActivity a, String amount) {
        ((EditText) a.findViewById(R.id.money)).setText(amount);
        a.findViewById(R.id.tv_next).performClick();
    }

    @Test
    public void anOrderIsMadeAndLeftUnpaid() throws Exception {
        EnchargeMoneyActivity a = Robolectric.buildActivity(EnchargeMoneyActivity.class).setup().get();
        // A decimal amount is allowed, and the same text appears later in the notice.
        next(a, "20.50");
        assertTrue(AppRun.await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));

        // The order shows in the message box as a transaction waiting for payment.
        MyMsgActivity box = Robolectric.buildActivity(MyMsgActivity.class).setup().get();
        // Page 1 of the message box holds transaction notices, so one row there is the order just
        // made.
        assertTrue(AppRun.await(() -> MessageBoxTest.rows(MessageBoxTest.list(box, 1)) == 1));
        String notice = MessageBoxTest.content(MessageBoxTest.list(box, 1), 0);
        assertTrue(notice, notice.contains("20.50") && notice.contains("等待支付"));
    }

    @Test
    public void amountIsCheckedAndARefusalCanBeRetried() throws Exception {
        EnchargeMoneyActivity a = Robolectric.buildActivity(EnchargeMoneyActivity.class).setup().get();
        next(a, "");
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        next(a, "0");
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        // The check treats a showing dialog as a sign that a request went out; after these
        // refusals none should be showing.
        assertFalse("nothing was sent", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // A refused order shows the server's message and lets the user try again.
        FileUtils.setToken("stale");
        assertTrue("Alipay is chosen from the start", ((RadioButton) a.findViewById(R.id.radioButton)).isChecked());
        next(a, "10");
        assertTrue(AppRun.await(() -> "please log in".equals(ShadowToast.getTextOfLatestToast())));
        // The same phone is registered again to get a valid token; the screen needs no rebuilding
        // to retry.
        FileUtils.setToken(run.server.addUser("13800000001", "abc12345"));
        next(a, "10");
        assertTrue(AppRun.await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void anAmountThatIsNotANumberIsRefused() throws Exception {
        EnchargeMoneyActivity a = Robolectric.buildActivity(EnchargeMoneyActivity.class).setup().get();
        // A lone dot is not a number, and it gets the same toast as an empty field instead of
        // failing.
        next(a, ".");
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
    }
}
