/*
 * Drives CallingPayActivity through one unpaid call, from the split bill to the rating screen.
 * Each test builds a fresh AppRun, registers a user on its server and stores that token through
 * FileUtils, so the screen's requests are signed in; tearDown closes the run. The test seeds a
 * counsellor and an order, then opens the bill with the intent extras the screen reads. It checks
 * the balance split, a partly failed payment, the guard on leaving, and the broadcast that marks
 * the order paid. Waits supplies the polling and the started-activity checks.
 */
package com.renvovel.knarfytrebil.player.consultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.CommonDialog;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The bill of a call: the balance and Alipay split, paying (Alipay answers unpaid), leaving. */
@RunWith(RobolectricTestRunner.class)
public class CallingPayActivityTest {

    private static final String PHONE = "13800000001";
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        // A new AppRun per test keeps seeded users and orders out of the next test, which is why
        // tearDown must close it.
        run = new AppRun();
        FileUtils.setToken(run.server.addUser(PHONE, "pw123456"));
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /**
     * The remaining-amount text is the second child of the shouldPay row, so this helper depends
     * on that layout order.
     */
    private static String alipayRow(CallingPayActivity bill) {
        return ((TextView) ((LinearLayout) bill.findViewById(R.id.shouldPay)).getChildAt(1)).getText().toString();
    }

    @Test
    public void splitsTheBillPaysThroughTheServerAndAsksForARatingOncePaid() throws Exception {
        int lin = run.server.seedCounselor("Lin", "Listens well", 3, true);
        // Ten minutes at 3 a minute.
        String sn = run.server.seedOrder(PHONE, lin, 600, 0);
        // The extras must agree with the seeded order: 600 seconds at price 3 a minute gives money
        // 30. userMoney 20 is below that, so the balance cannot cover the bill alone.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallingPayActivity.class)
                .putExtra("money", 30f).putExtra("headerImage", "").putExtra("consultantname", "Lin")
                .putExtra("orderId", sn).putExtra("is_comment", "0").putExtra("time", "00:10:00")
                .putExtra("price", 3f).putExtra("amountPaid", 0f).putExtra("userMoney", 20f);
        CallingPayActivity bill = Robolectric.buildActivity(CallingPayActivity.class, intent).setup().get();
        assertEquals("30.00", ((TextView) bill.findViewById(R.id.totalMoney)).getText().toString());
        assertEquals("(3.00元/分)", ((TextView) bill.findViewById(R.id.consultantPriceHidden)).getText().toString());

        // Balance 20 of 30: the balance covers 20, Alipay the other 10.
        CheckBox balance = bill.findViewById(R.id.userMoneyPay);
        // Checking the box recomputes both rows: 20 comes from the balance and 30 − 20 = 10 is
        // left for the other row.
        balance.setChecked(true);
        assertEquals("  使用余额支付20.00元", balance.getText().toString());
        assertEquals("支付宝支付10.00元", alipayRow(bill));

        // Paying: the server takes the balance part and sends the rest to Alipay, which fails here.
        bill.findViewById(R.id.payButton).performClick();
        // Paying goes to the server first, so the test polls until the paid line shows the balance
        // part before it reads the failure toast.
        assertTrue(Waits.await(() -> "已支付20.00元".equals(((TextView) bill.findViewById(R.id.amountPaid)).getText().toString())));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        // Once the balance part is paid, the balance box is hidden. The remaining 10 and the pay
        // button stay, so the payment can be tried again.
        assertEquals(View.GONE, balance.getVisibility());
        assertEquals("支付宝支付10.00元", alipayRow(bill));
        assertEquals(View.VISIBLE, bill.findViewById(R.id.payButton).getVisibility());

        // Leaving unpaid and unrated asks first.
        bill.findViewById(R.id.backImage).performClick();
        // Dialog fragments are committed asynchronously; running the pending transactions makes
        // the CommonDialog show up in getFragments.
        bill.getSupportFragmentManager().executePendingTransactions();
        assertTrue(bill.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CommonDialog));
        assertFalse(bill.isFinishing());

        // Once paid (the payment's broadcast), the payment part goes and the rating opens, as paid.
        bill.sendBroadcast(new Intent("com.renvovel.action.update_pay").putExtra("order_sn", sn));
        Intent rating = Waits.nextStarted();
        assertEquals(CommentActivity.class.getName(), rating.getComponent().getClassName());
        assertEquals(sn, rating.getStringExtra("order_sn"));
        assertEquals("3", rating.getStringExtra("from"));
        assertEquals(View.GONE, bill.findViewById(R.id.ll_pay).getVisibility());
    }
}
